/*
 * Contract for a video pipeline with a primary stream and a secondary picture-in-picture stream.
 * Each is started on a port into its own SurfaceView and reports through its own VideoStreamState
 * flow.
 */
package com.selrovex.gcs.core.contract

import android.graphics.Bitmap
import android.view.SurfaceView
import kotlinx.coroutines.flow.StateFlow

interface VideoPipelineController {

    val secondaryState: StateFlow<VideoStreamState>

    val primaryState: StateFlow<VideoStreamState>

    fun setVrMode(enabled: Boolean, swap: Boolean = true, rx: Float = 0f, ry: Float = 0f) {}

    fun startPrimary(port: Int, view: SurfaceView, codec: VideoCodecType? = null)

    fun stopPrimary()

    fun startSecondaryPip(port: Int, view: SurfaceView, codec: VideoCodecType? = null)

    fun stopSecondaryPip()

    fun swapPrimaryAndSecondary()

    fun setRawAccessUnitTap(sink: ((AccessUnit) -> Unit)?)

    /**
     * A suspending capture that reports success or failure as a Result.
     */
    suspend fun captureFrame(view: SurfaceView, into: Bitmap? = null): Result<Bitmap>

    fun release()
}
