/*
 * Contract for an OSD overlay drawn on a SurfaceView and fed by a telemetry StateFlow, switched on
 * and off through setEnabled, with the current switch state exposed as a flow.
 */
package com.selrovex.gcs.core.contract

import android.graphics.Bitmap
import android.view.SurfaceView
import kotlinx.coroutines.flow.StateFlow

interface OsdOverlayController {

    /**
     * The default body does nothing, so implementations need not override it.
     */
    fun setVrMode(enabled: Boolean, swap: Boolean = true, rx: Float = 0f, ry: Float = 0f) {}

    fun attachSurface(surface: SurfaceView)

    fun detachSurface()

    fun bindTelemetry(telemetry: StateFlow<OsdFrameSnapshot>)

    fun setEnabled(on: Boolean)

    val enabled: StateFlow<Boolean>

    fun setScale(scale: Float)

    fun renderSnapshotBitmap(widthPx: Int, heightPx: Int): Bitmap?

    fun release()
}
