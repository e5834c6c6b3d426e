package app.dvr2

import kotlinx.coroutines.flow.combine

/** Combines the telemetry, endpoint, video and DVR state flows and feeds every change to the HUD
 * collector. */
@Suppress("UNCHECKED_CAST")
internal suspend fun OverlayScreen.observeTelemetryStates() {
    // The values are discarded; any emission from these four flows only triggers the collector.
    val merged = combine(
        controlRepository.telemetry,
        networkMonitor.activeEndpoint,
        videoPipeline.primaryState,
        dvrController.dvrState,
    ) { _, _, _, _ -> }
    merged.collect(HudCollector(0, this))
}
