/*
 * Runs two video sessions, one primary and one picture-in-picture, each publishing its state into
 * a flow owned by its role, and grabs still frames from a SurfaceView with PixelCopy on a
 * background looper that starts when first needed. Start methods release any previous session for
 * that role under stateLock, then create and bind a new one. Stop and release drop sessions and
 * reset the flows to Idle. A swap exchanges the two sessions' surface views, callbacks, roles and
 * output flows, then republishes their states.
 */
package app.video.decode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView
import com.selrovex.gcs.core.contract.AccessUnit
import com.selrovex.gcs.core.contract.VideoCodecType
import com.selrovex.gcs.core.contract.VideoPipelineController
import com.selrovex.gcs.core.contract.VideoStreamState
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Video pipeline that drives a primary and a secondary (picture-in-picture) stream,
 * each through its own [VideoStreamSession], and captures frames from a
 * [SurfaceView] with [PixelCopy].
 *
 * ## Thread safety
 *
 * Session changes and route swaps are guarded by synchronized blocks.
 */
class PixelCopyVideoPipeline(context: Context) : VideoPipelineController {

  /**
   * Falls back to the given context only when applicationContext is null.
   */
  private val appContext = context.applicationContext ?: context
  /**
   * Taken by every start, stop, swap, release and setVrMode, so these operations never interleave.
   */
  @JvmField
  val stateLock = Any()

  /**
   * The flow belongs to the primary role, not to a session: a swap hands it to whichever session
   * becomes primary.
   */
  private val primaryStateFlow: MutableStateFlow<VideoStreamState> = MutableStateFlow(VideoStreamState.Idle)
  override val primaryState: StateFlow<VideoStreamState> = primaryStateFlow.asStateFlow()

  @JvmField
  val secondaryStateFlow: MutableStateFlow<VideoStreamState> = MutableStateFlow(VideoStreamState.Idle)
  override val secondaryState: StateFlow<VideoStreamState> = secondaryStateFlow.asStateFlow()

  /**
   * Each field is volatile on its own; setVrMode writes all four under stateLock, but a reader
   * without that lock may see them change one at a time.
   */
  @Volatile var vrMode: Boolean = false
  @Volatile var vrKeepAspect: Boolean = true
  @Volatile var vrIpdOffset: Float = 0f
  @Volatile var vrCenterGap: Float = 0f

  /**
   * release sets this to null.
   */
  @Volatile
  @JvmField
  var rawAccessUnitTap: ((AccessUnit) -> Unit)? = null

  private var primaryPipe: VideoStreamSession? = null
  @JvmField
  var secondaryPipe: VideoStreamSession? = null

  /** Background thread for SurfaceView PixelCopy captures. */
  private var handlerThread: HandlerThread? = null
  private var handler: Handler? = null
  private val handlerLock = Any()

  /**
   * Reuses the cached handler while its thread is alive; otherwise, for example after release has
   * quit the thread, it starts a new one. handlerLock makes concurrent callers share a single
   * thread.
   */
  private fun obtainHandler(): Handler {
    synchronized(handlerLock) {
      val existing = handler
      if (existing != null && handlerThread?.isAlive == true) return existing
      val thread = HandlerThread("ArgusPixelCopy")
      thread.start()
      val h = Handler(thread.looper)
      handlerThread = thread
      handler = h
      return h
    }
  }

  /** Size in bytes of the content at [uri], or 0 when it can't be read. */
  fun queryContentSize(uri: Uri): Long =
    runCatching {
      // A null cursor, an empty cursor or any thrown exception all give 0, so 0 does not tell
      // empty content apart from a failed query.
      appContext.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getLong(0) else 0L
      } ?: 0L
    }.getOrDefault(0L)

  override fun setRawAccessUnitTap(tap: ((AccessUnit) -> Unit)?) {
    rawAccessUnitTap = tap
  }

  override fun setVrMode(enabled: Boolean, keepAspect: Boolean, ipdOffset: Float, centerGap: Float) {
    synchronized(stateLock) {
      vrMode = enabled
      vrKeepAspect = keepAspect
      vrIpdOffset = ipdOffset
      vrCenterGap = centerGap
      val pipe = primaryPipe
      // Only a live primary session gets the settings now; with no session they stay only in the
      // fields.
      if (pipe != null && pipe.isPrimary && !pipe.closed.get()) {
        synchronized(pipe.lock) {
          pipe.applyVrMode(pipe.port, enabled, keepAspect, ipdOffset, centerGap)
        }
      }
    }
  }

  /**
   * The view's size sets the bitmap size: a 1920x1080 view needs 1920*1080*4 = 8,294,400 bytes,
   * and the returned copy briefly doubles that.
   */
  override suspend fun captureFrame(surfaceView: SurfaceView, overlay: Bitmap?): Result<Bitmap> {
    val width = surfaceView.width
    val height = surfaceView.height
    val surface = surfaceView.holder?.surface
    if (width <= 0 || height <= 0 || surface == null || !surface.isValid) {
      return Result.failure(IllegalStateException("SurfaceView is not ready for PixelCopy"))
    }

    val captureBitmap =
      try {
        // Catching Throwable turns an OutOfMemoryError from a large allocation into a failed
        // Result.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      } catch (e: Throwable) {
        return Result.failure(e)
      }

    return try {
      val h = obtainHandler()
      // Suspends until the listener runs on the handler thread. The isActive check skips resume
      // after cancellation.
      val resultCode = suspendCancellableCoroutine<Int> { cont ->
        try {
          val listener =
            PixelCopy.OnPixelCopyFinishedListener { resultCode ->
              if (cont.isActive) cont.resume(resultCode)
            }
          PixelCopy.request(surfaceView, captureBitmap, listener, h)
        } catch (e: Throwable) {
          // If request throws, the code resumes with ERROR_UNKNOWN, so the coroutine still
          // completes and does not wait forever.
          if (cont.isActive) cont.resume(PixelCopy.ERROR_UNKNOWN)
        }
      }

      if (resultCode == PixelCopy.SUCCESS) {
        // Draw the optional overlay over the whole captured frame
        if (overlay != null && !overlay.isRecycled) {
          val canvas = Canvas(captureBitmap)
          val dst = Rect(0, 0, captureBitmap.width, captureBitmap.height)
          // The null source rect scales the whole overlay to the frame size. It is stretched if
          // the aspect ratios differ.
          canvas.drawBitmap(overlay, null, dst, null)
        }
        // The capture bitmap is recycled below, so hand out a copy.
        withContext(Dispatchers.Default) {
          // The copy call may return null. The !! turns that into an exception, and runCatching
          // reports it as a failure.
          runCatching { captureBitmap.copy(Bitmap.Config.ARGB_8888, false)!! }
        }
      } else {
        Result.failure(IllegalStateException("PixelCopy failed with code $resultCode"))
      }
    } catch (e: Throwable) {
      Result.failure(e)
    } finally {
      // Runs on success, failure and cancellation, so the capture buffer is freed in every case.
      // Callers only ever hold the copy.
      if (!captureBitmap.isRecycled) captureBitmap.recycle()
    }
  }

  /**
   * The session state is cleared first, then the handler thread. The two locks are taken one after
   * the other, never nested.
   */
  override fun release() {
    synchronized(stateLock) {
      primaryPipe?.release()
      primaryPipe = null

      secondaryPipe?.release()
      secondaryPipe = null

      rawAccessUnitTap = null

      primaryStateFlow.value = VideoStreamState.Idle
      secondaryStateFlow.value = VideoStreamState.Idle
    }
    synchronized(handlerLock) {
      // quitSafely lets messages already queued finish. The next capture's obtainHandler then
      // starts a new thread.
      handlerThread?.quitSafely()
      handlerThread = null
      handler = null
    }
  }

  override fun startPrimary(streamId: Int, surfaceView: SurfaceView, codec: VideoCodecType?) {
    synchronized(stateLock) {
      // Releasing first means the pipeline never holds two primary sessions at once.
      primaryPipe?.release()
      val pipe = VideoStreamSession(
        pipeline = this,
        port = streamId,
        codec = codec,
        isPrimary = true,
        outputState = primaryStateFlow
      )
      primaryPipe = pipe
      pipe.bindSurface(surfaceView)
    }
  }

  /**
   * Mirrors startPrimary but binds the secondary role and its flow.
   */
  override fun startSecondaryPip(streamId: Int, surfaceView: SurfaceView, codec: VideoCodecType?) {
    synchronized(stateLock) {
      secondaryPipe?.release()
      val pipe = VideoStreamSession(
        pipeline = this,
        port = streamId,
        codec = codec,
        isPrimary = false,
        outputState = secondaryStateFlow
      )
      secondaryPipe = pipe
      pipe.bindSurface(surfaceView)
    }
  }

  override fun stopPrimary() {
    synchronized(stateLock) {
      primaryPipe?.release()
      primaryPipe = null
      primaryStateFlow.value = VideoStreamState.Idle
    }
  }

  override fun stopSecondaryPip() {
    synchronized(stateLock) {
      secondaryPipe?.release()
      secondaryPipe = null
      secondaryStateFlow.value = VideoStreamState.Idle
    }
  }

  override fun swapPrimaryAndSecondary() {
    synchronized(stateLock) {
      // Does nothing unless both sessions exist.
      val oldPrimary = primaryPipe ?: return
      val oldSecondary = secondaryPipe ?: return

      // Remember both surface views before rebinding
      val primarySurface = oldPrimary.surfaceView
      val secondarySurface = oldSecondary.surfaceView

      // Temporarily unbind primary and rebind to secondary's surface view
      oldPrimary.surfaceView = null
      if (primarySurface != null) {
        // A failure while removing the old callback does not abort the swap.
        runCatching {
          primarySurface.holder.removeCallback(oldPrimary.surfaceCallback)
        }
      }

      if (secondarySurface != null) {
        oldPrimary.surfaceView = secondarySurface
        val secHolder = secondarySurface.holder
        secHolder.addCallback(oldPrimary.surfaceCallback)
        val secSurface = secHolder.surface
        // An invalid or missing surface is not set here. Only the newly added callback can supply
        // one later.
        if (secSurface != null && secSurface.isValid) {
          oldPrimary.setSurface(secSurface)
        }
      } else {
        // With no secondary view to move to, the old primary is left without a surface.
        oldPrimary.setSurface(null)
      }

      // Unbind secondary and rebind to primary's surface view
      oldSecondary.surfaceView = null
      if (secondarySurface != null) {
        runCatching {
          secondarySurface.holder.removeCallback(oldSecondary.surfaceCallback)
        }
      }

      if (primarySurface != null) {
        oldSecondary.surfaceView = primarySurface
        val priHolder = primarySurface.holder
        priHolder.addCallback(oldSecondary.surfaceCallback)
        val priSurface = priHolder.surface
        if (priSurface != null && priSurface.isValid) {
          oldSecondary.setSurface(priSurface)
        }
      } else {
        oldSecondary.setSurface(null)
      }

      // Update primary and secondary flags
      oldPrimary.isPrimary = false
      oldPrimary.outputState = secondaryStateFlow

      oldSecondary.isPrimary = true
      oldSecondary.outputState = primaryStateFlow

      // Swap references
      primaryPipe = oldSecondary
      secondaryPipe = oldPrimary

      // Update flows
      primaryStateFlow.value = oldSecondary.streamState
      secondaryStateFlow.value = oldPrimary.streamState
    }
  }
}
