/*
 * Suspending top-level wrapper that calls the renderer's renderLoop directly.
 */
package app.osd

/**
 * Suspends for as long as OsdSurfaceRenderer.renderLoop runs on this renderer.
 */
suspend fun runRenderLoop(renderer: OsdSurfaceRenderer) {
    renderer.renderLoop()
}
