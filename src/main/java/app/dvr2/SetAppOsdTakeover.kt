/*
 * Turns OSD takeover on or off through the control repository, toasting the new state on success
 * or the error message on failure.
 */
package app.dvr2

internal suspend fun OverlayScreen.setAppOsdTakeover(enabled: Boolean) {
    val result = controlRepository.setAppOsdTakeover(enabled)
    val message = getLocalizedString(if (enabled) R.string.hud_osd_takeover_on else R.string.hud_osd_takeover_off)
    if (result.isSuccess) {
        showToast(message)
    }
    val t:Throwable?= result.exceptionOrNull()
    t?.let { showToast(getLocalizedString(R.string.hud_dvr_rec_failed,t.message ?: "")) }
}
