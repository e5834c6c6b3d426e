package app.dvr2

import kotlinx.coroutines.flow.combine

/** Combines telemetry, DVR state, the stream flag, the OSD takeover flag and the OSD switch into a
 * toolbar model, then joins it with the aspect lock and VR mode flows and feeds the result to the
 * HUD collector. */
@Suppress("UNCHECKED_CAST")
internal suspend fun OverlayScreen.observeUiStates() {
    // combine emits nothing until all five flows have produced a value.
    val toolbar = combine(
        controlRepository.telemetry,
        dvrController.dvrState,
        useSecondaryStream,
        controlRepository.appOsdTakeoverEnabled,
        osdController.enabled,
    ) { telemetry, dvr, showingSecondary, takeoverEnabled, osdEnabled ->
        ToolbarUiModel(telemetry, dvr, showingSecondary, takeoverEnabled && osdEnabled)
    }
    // A change in the toolbar model, aspect lock or VR mode rebuilds the HUD model.
    combine(toolbar, lockAspect, vrModeEnabled) { uiModel, lock, vr ->
        Triple(uiModel, lock, vr)
    }.collect(HudCollector(1, this))
}
