/*
 * Closed set of stream states; Reconnecting keeps the port and the last stats, and Error carries
 * only a text reason.
 */
package com.selrovex.gcs.core.contract

sealed interface VideoStreamState {

    data object Idle : VideoStreamState

    data class Listening(val port: Int) : VideoStreamState

    data class Decoding(val stats: VideoStreamStats) : VideoStreamState

    data class Reconnecting(val port: Int, val lastStats: VideoStreamStats) : VideoStreamState

    data class Error(val reason: String) : VideoStreamState
}
