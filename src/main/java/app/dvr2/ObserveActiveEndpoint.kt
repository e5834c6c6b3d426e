/*
 * Feeds each active network endpoint value into a HUD collector for this screen.
 */
package app.dvr2

@Suppress("UNCHECKED_CAST")
internal suspend fun OverlayScreen.observeActiveEndpoint() {
    networkMonitor.activeEndpoint.collect(HudCollector(2, this))
}
