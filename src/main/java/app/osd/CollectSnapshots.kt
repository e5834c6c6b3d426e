package app.osd

import app.dvr2.HudCollector
import kotlinx.coroutines.flow.StateFlow

/**
 * Collects [source] into the renderer for as long as the caller's scope lives;
 * never returns normally.
 */
suspend fun collectSnapshots(source: StateFlow<*>, renderer: OsdSurfaceRenderer): Nothing {
    // StateFlow.collect never completes normally, so the Nothing return type holds.
    source.collect(HudCollector(3, renderer))
}
