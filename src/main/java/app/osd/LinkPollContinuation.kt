package app.osd

/**
 * Suspends for as long as OsdSurfaceRenderer.renderLoop runs on this renderer.
 */
suspend fun linkPoll(renderer: OsdSurfaceRenderer) {
    renderer.renderLoop()
}
