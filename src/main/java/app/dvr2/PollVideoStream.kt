/*
 * After a two-second wait, checks whether video is arriving; if not, shows the ground station
 * status and may re-bind its video target.
 */
package app.dvr2

import android.view.View
import com.selrovex.gcs.core.contract.VideoStreamState
import kotlinx.coroutines.delay

internal suspend fun OverlayScreen.pollVideoStream() {
    delay(2000)
    val pipelineState = videoPipeline.primaryState.value
    // Decoding with zero RTP packets received counts as no video, so the status row still appears.
    val isDecoding =
        pipelineState is VideoStreamState.Decoding && pipelineState.stats.rtpPacketsReceived != 0L

    if (isDecoding) return

    val telemetry = controlRepository.telemetry.value
    updateGsStatus(telemetry.gsReachable)
    gsStatusRow?.visibility = View.VISIBLE

    // reboundHost records the host already re-bound, so each host is re-bound only once.
    if (telemetry.gsReachable && telemetry.gsVideoDst != "auto" && reboundHost != telemetry.gsHost) {
        reboundHost = telemetry.gsHost
        val bindResult = controlRepository.bindVideoTargetToSelf()
        // A failed bind is reported, but reboundHost stays set, so the same host is not tried
        // again.
        if (bindResult.isFailure) {
            showToast(getLocalizedString(R.string.hud_video_port_unavailable))
        }
    }
}
