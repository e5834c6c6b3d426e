/*
 * Sets the AirSdRecMode through the control repository and toasts a clean or overlay start
 * message, or the failure.
 */
package app.dvr2

import com.selrovex.gcs.core.contract.AirSdRecMode

internal suspend fun OverlayScreen.setAirSdRecMode(mode: AirSdRecMode) {
    val result = controlRepository.setAirSdRecMode(mode)
    if (result.isSuccess) {
        val message = getLocalizedString(if (mode == AirSdRecMode.CLEAN) R.string.hud_dvr_rec_started_clean else R.string.hud_dvr_rec_started_overlay)
        showToast(message)
    }
    // A result is either success or failure, so exactly one toast is shown.
    val t:Throwable?= result.exceptionOrNull()
    t?.let { showToast(getLocalizedString(R.string.hud_dvr_rec_start_failed,t.message ?: "")) }
}
