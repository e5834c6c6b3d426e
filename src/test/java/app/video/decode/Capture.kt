package app.video.decode

import android.graphics.Bitmap
import android.view.SurfaceView
import kotlinx.coroutines.runBlocking

/** Java's way into the suspend captureFrame: the frame, or the failure's message. */
fun captureBlocking(pipeline: PixelCopyVideoPipeline, view: SurfaceView, overlay: Bitmap?): Any =
  runBlocking { pipeline.captureFrame(view, overlay).fold({ it }, { it.message ?: it.toString() }) }
