/*
 * Asks the control repository to bind the video target to this device and shows one toast for
 * success or failure.
 */
package app.dvr2

internal suspend fun OverlayScreen.bindVideoTarget() {
    val result = controlRepository.bindVideoTargetToSelf()
    if (result.isSuccess) {
        showToast(getLocalizedString(R.string.hud_video_target_is_now))
    }
    val t:Throwable?= result.exceptionOrNull()
    t?.let { showToast(getLocalizedString(R.string.hud_video_target_failed,t.message ?: "")) }
}
