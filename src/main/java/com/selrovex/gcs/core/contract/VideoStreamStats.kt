/*
 * Holds an immutable snapshot of video stream measurements; every field defaults to zero or null.
 */
package com.selrovex.gcs.core.contract

data class VideoStreamStats(
    val codec: VideoCodecType? = null,
    val width: Int = 0,
    val height: Int = 0,
    val decodedFps: Float = 0f,
    val rxBitrateKbps: Int = 0,
    val rtpPacketsReceived: Long = 0,
    val rtpSequenceGaps: Long = 0,
    val droppedFramesChase: Long = 0,
)
