/*
 * Closed set of recorder states, so a when over it is exhaustive; only Recording carries file and
 * progress.
 */
package com.selrovex.gcs.core.contract

import java.io.File

sealed interface DvrState {
    data object Idle : DvrState
    data object WaitingKeyFrame : DvrState
    data class Recording(val currentFile: File, val durationSec: Long, val bytesWritten: Long) : DvrState
    data class Error(val message: String) : DvrState
}
