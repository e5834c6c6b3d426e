package app.dvr2

import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
internal suspend fun OverlayScreen.observeActiveEndpoint() {
    // Suspends until the endpoint flow completes or the caller is cancelled.
    networkMonitor.activeEndpoint.collect(HudCollector(2, this))
}

// The names MainActivity launches the overlay collectors under.
internal suspend fun OverlayScreen.collectConnectionState() = observeActiveEndpoint()

internal suspend fun OverlayScreen.collectDvrState() = observeTelemetryStates()

internal suspend fun OverlayScreen.collectUiState() = observeUiStates()

internal suspend fun OverlayScreen.collectTelemetry(scope: CoroutineScope) = collectPrimaryState(scope)
