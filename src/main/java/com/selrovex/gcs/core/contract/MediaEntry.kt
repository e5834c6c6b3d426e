package com.selrovex.gcs.core.contract

/** One saved photo or video. */
data class MediaEntry(
    /** Content URI as a string. */
    val uriString: String,
    val name: String,
    val isVideo: Boolean,
    val sizeBytes: Long,
    val createdAtMs: Long,
)
