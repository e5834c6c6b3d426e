package app.dvr2

import android.view.View
import com.selrovex.gcs.core.contract.VideoStreamState
import kotlinx.coroutines.delay

internal suspend fun OverlayScreen.pollVideoStream() {
    // Gives the stream two seconds to start before checking it.
    delay(2000)
    val pipelineState = videoPipeline.primaryState.value
    val isDecoding =
        pipelineState is VideoStreamState.Decoding && pipelineState.stats.rtpPacketsReceived != 0L

    // Decoding with a nonzero packet count means video is arriving, so nothing more is done.
    if (isDecoding) return

    val t = controlRepository.telemetry.value
    updateGsStatus(t.gsReachable)
    gsStatusRow?.visibility = View.VISIBLE

    // reboundHost records the host already re-bound, so each host is re-bound only once.
    if (t.gsReachable && t.gsVideoDst != "auto" && reboundHost != t.gsHost) {
        reboundHost = t.gsHost
        val vt = controlRepository.bindVideoTargetToSelf()
        if (vt.isFailure) {
            showToast(getLocalizedString(R.string.hud_video_port_unavailable))
        }
    }
}
