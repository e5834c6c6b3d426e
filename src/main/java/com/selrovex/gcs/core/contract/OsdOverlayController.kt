package com.selrovex.gcs.core.contract

import android.graphics.Bitmap
import android.view.SurfaceView
import app.flow.StateSource

interface OsdOverlayController {

    /**
     * The body is empty, so implementations that do not override it ignore VR mode requests.
     */
    fun setVrMode(enabled: Boolean, swap: Boolean = true, rx: Float = 0f, ry: Float = 0f) {}

    fun attachSurface(surface: SurfaceView)

    fun detachSurface()

    fun bindTelemetry(telemetry: StateSource)

    fun setEnabled(on: Boolean)

    val enabled: StateSource

    fun setScale(scale: Float)

    fun renderSnapshotBitmap(widthPx: Int, heightPx: Int): Bitmap?

    fun release()
}
