package app.dvr2

import kotlinx.coroutines.flow.combine

/** Combines the telemetry, endpoint, video and DVR state flows and feeds every change to the HUD
 * collector. */
@Suppress("UNCHECKED_CAST")
internal suspend fun OverlayScreen.observeTelemetryStates() {
    // Any emission from these four flows builds a new model from the latest four values.
    val merged = combine(
        controlRepository.telemetry,
        networkMonitor.activeEndpoint,
        videoPipeline.primaryState,
        dvrController.dvrState,
    ) { t, e, v, d -> HudUiModel(t, e, v, d) }
    merged.collect(HudCollector(0, this))
}
