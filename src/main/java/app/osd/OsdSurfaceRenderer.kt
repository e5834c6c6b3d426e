/*
 * Draws a flight-controller OSD overlay onto a SurfaceView, driven by telemetry snapshots and
 * display settings. Snapshot updates, setting changes and surface changes all call requestRedraw,
 * which queues a signal in a conflated channel. renderLoop drains that channel on a single render
 * thread. It throttles drawing to a fixed interval, skips passes where nothing changed, and draws
 * under lock, which it shares with attachSurface and detachSurface. The font atlas loads once in
 * the background, and renderSnapshotBitmap draws the same content into an off-screen bitmap.
 * release stops the collector, the loop and the thread, then recycles the atlas.
 */
package app.osd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.selrovex.gcs.core.contract.FcProtocol
import com.selrovex.gcs.core.contract.OsdFrameSnapshot
import com.selrovex.gcs.core.contract.OsdOverlayController
import com.selrovex.gcs.core.contract.VrEyeLayout
import font.OsdFontLoader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OsdSurfaceRenderer(context: Context) : OsdOverlayController {
    @JvmField
    val context: Context = context.applicationContext ?: context

    /**
     * Set once by release() and checked first by most entry points and by each loop pass; volatile
     * so the render thread and the loader see it without taking lock.
     */
    @Volatile
    @JvmField
    var released: Boolean = false

    /**
     * Replaced whole by the telemetry collector; readers copy it into a local once per pass so
     * that one draw uses a single frame.
     */
    @Volatile
    @JvmField
    var snapshot: OsdFrameSnapshot = OsdFrameSnapshot()

    /**
     * Always within 0.5..1.5, because setScale clamps before storing.
     */
    @Volatile
    private var scale: Float = 1.0f

    /**
     * Null until a font load succeeds and again after release(), which recycles its bitmap; the
     * loop therefore checks isRecycled before treating it as ready.
     */
    @Volatile
    @JvmField
    var cachedAtlas: FontAtlas? = null

    /**
     * The four VR fields are written together by setVrMode without lock; the requestRedraw that
     * follows the writes makes a later pass see all four new values.
     */
    @Volatile
    var vrEnabled: Boolean = false

    @Volatile
    var vrSecondary: Boolean = true

    @Volatile
    var vrCenterX: Float = 0f

    @Volatile
    var vrCenterY: Float = 0f

    /**
     * Used only by the render loop; renderSnapshotBitmap builds its own OsdRenderer instead of
     * sharing this one across threads.
     */
    val osdDrawer = OsdRenderer()

    /**
     * attachSurface and detachSurface write the surface fields inside lock, and the render loop
     * reads them only inside lock.
     */
    @JvmField
    var surfaceHolder: SurfaceHolder? = null

    @JvmField
    var surfaceValid: Boolean = false

    /**
     * Keeps its previous value when attachSurface sees an empty frame rect; detachSurface resets
     * it to 0.
     */
    @JvmField
    var surfaceWidth: Int = 0

    @JvmField
    var surfaceHeight: Int = 0

    @JvmField
    val lock = Any()

    val enabledState: MutableStateFlow<Boolean> = MutableStateFlow(true)
    val enabledObserver: StateFlow<Boolean> = enabledState.asStateFlow()

    val surfaceCallback: OsdSurfaceCallback = OsdSurfaceCallback(0, this)

    /**
     * The loop and the telemetry collector both run on this one thread, so snapshot writes from
     * the collector land between loop suspensions.
     */
    val renderExecutor: ExecutorService = Executors.newSingleThreadExecutor(RenderThreadFactory())

    val dispatcher: ExecutorCoroutineDispatcher = renderExecutor.asCoroutineDispatcher()

    var telemetryJob: Job? = null

    /**
     * SupervisorJob keeps a failing child, such as the collector, from cancelling the render loop.
     */
    val renderScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Conflated: several requestRedraw calls before the loop wakes collapse into one pending
     * signal, so a burst of telemetry costs at most one extra pass.
     */
    val frameSignal: Channel<Unit> = Channel(Channel.CONFLATED)

    /**
     * 0 means not yet seen; otherwise it holds an uptimeMillis value. It is shared by the loop and
     * renderSnapshotBitmap through computeLinkAgeSec.
     */
    @Volatile
    var mavlinkFirstSeenMs: Long = 0L

    init {
        // Loads the font on the IO pool so the render thread is not blocked. If release() has
        // already run, the loaded bitmap is recycled instead of stored.
        renderScope.launch(Dispatchers.IO) {
            if (cachedAtlas == null) {
                val loaded = runCatching { OsdFontLoader.load(context) }.getOrNull()
                if (loaded != null) {
                    if (!released) {
                        cachedAtlas = loaded
                        // Flips isAtlasReady for the loop, which forces a draw even when seq has
                        // not changed.
                        requestRedraw()
                    } else if (!loaded.bitmap.isRecycled) {
                        loaded.bitmap.recycle()
                    }
                }
            }
        }

        // Runs on the render dispatcher until the channel closes or the scope is cancelled.
        renderScope.launch {
            renderLoop()
        }
    }

    /**
     * Rebinding cancels the old collector so only one source writes snapshot. Reading source.value
     * first queues a redraw before the collector's first emission.
     */
    override fun bindTelemetry(source: StateFlow<OsdFrameSnapshot>) {
        if (released) return
        val existing = telemetryJob
        if (existing != null) {
            existing.cancel(null)
        }
        snapshot = source.value
        requestRedraw()
        telemetryJob = renderScope.launch {
            source.collect { frame ->
                snapshot = frame
                requestRedraw()
            }
        }
    }

    override fun attachSurface(surfaceView: SurfaceView) {
        if (released) return
        // Puts the surface above other media surfaces, and the translucent format lets cleared
        // pixels show what lies beneath.
        surfaceView.setZOrderMediaOverlay(true)
        val newHolder = surfaceView.holder
        newHolder.setFormat(PixelFormat.TRANSLUCENT)
        synchronized(lock) {
            val oldHolder = surfaceHolder
            // Moves the callback only when the holder changes; re-attaching the same holder just
            // refreshes validity and size.
            if (oldHolder !== newHolder) {
                if (oldHolder != null) {
                    oldHolder.removeCallback(surfaceCallback)
                }
                surfaceHolder = newHolder
                newHolder.addCallback(surfaceCallback)
            }
            // Reads current validity and size directly instead of waiting for a callback, since
            // this holder's surface may already exist.
            val surface = newHolder.getSurface()
            surfaceValid = surface != null && surface.isValid
            val rect = newHolder.getSurfaceFrame()
            if (rect != null && rect.width() > 0 && rect.height() > 0) {
                surfaceWidth = rect.width()
                surfaceHeight = rect.height()
            }
        }
        requestRedraw()
    }

    fun requestRedraw() {
        if (released) return
        // trySend never suspends; once release() has closed the channel it returns a failed result
        // instead of throwing.
        frameSignal.trySend(Unit)
    }

    /**
     * Does not check released, because release() calls it. Clearing surfaceValid makes the loop
     * skip passes until a surface is attached again.
     */
    override fun detachSurface() {
        synchronized(lock) {
            surfaceHolder?.removeCallback(surfaceCallback)
            surfaceHolder = null
            surfaceValid = false
            surfaceWidth = 0
            surfaceHeight = 0
        }
    }

    override fun setEnabled(enabled: Boolean) {
        if (enabledState.value != enabled) {
            enabledState.value = enabled
            requestRedraw()
        }
    }

    override val enabled: StateFlow<Boolean> get() {
        return enabledObserver
    }

    override fun setScale(scale: Float) {
        // Example: 2.0 stores 1.5 and 0.2 stores 0.5; a repeat call that clamps to the stored
        // value sends no redraw.
        val clamped = scale.coerceIn(0.5f, 1.5f)
        if (this.scale != clamped) {
            this.scale = clamped
            requestRedraw()
        }
    }

    override fun setVrMode(
        enabled: Boolean,
        secondEye: Boolean,
        overlayCenterX: Float,
        overlayCenterY: Float
    ) {
        // Float comparison uses !=, so a NaN center never equals itself and always counts as a
        // change.
        val hasChanged = vrEnabled != enabled ||
            vrSecondary != secondEye ||
            vrCenterX != overlayCenterX ||
            vrCenterY != overlayCenterY
        if (hasChanged) {
            vrEnabled = enabled
            vrSecondary = secondEye
            vrCenterX = overlayCenterX
            vrCenterY = overlayCenterY
            requestRedraw()
        }
    }

    // Whole seconds since the MAVLINK link was first seen; resets when disconnected or on another protocol.
    fun computeLinkAgeSec(snapshot: OsdFrameSnapshot, nowMs: Long): Int {
        // Example on MAVLINK: the first call at 10000 ms stores that time and returns 0; a call at
        // 12500 returns 2 by integer division.
        if (!snapshot.connected || snapshot.activeProtocol != FcProtocol.MAVLINK) {
            mavlinkFirstSeenMs = 0L
            return 0
        }
        val prev = mavlinkFirstSeenMs
        if (prev == 0L) {
            mavlinkFirstSeenMs = nowMs
            return 0
        }
        val deltaSec = ((nowMs - prev) / 1000L).toInt()
        // Clamps negative deltas, which can occur when the loop and a caller on another thread
        // pass times read in a different order.
        return if (deltaSec >= 0) deltaSec else 0
    }

    /**
     * Returns a new ARGB_8888 bitmap owned by the caller, or null when released, disabled, sized
     * non-positive, disconnected, on NONE, without an atlas, or missing the protocol's data.
     */
    override fun renderSnapshotBitmap(width: Int, height: Int): Bitmap? {
        if (released || !enabledState.value || width <= 0 || height <= 0) return null
        val snap = snapshot
        if (!snap.connected || snap.activeProtocol == FcProtocol.NONE) return null
        // Runs on the caller's thread and may load the font synchronously if the background load
        // has not finished; only MSP_DISPLAYPORT and MAVLINK try this.
        val atlas = cachedAtlas ?: run {
            val protocol = snap.activeProtocol
            if (protocol == FcProtocol.MSP_DISPLAYPORT || protocol == FcProtocol.MAVLINK) {
                runCatching { OsdFontLoader.load(context) }.getOrNull()?.also { loadedAtlas ->
                    if (!released) {
                        cachedAtlas = loadedAtlas
                    } else if (!loadedAtlas.bitmap.isRecycled) {
                        loadedAtlas.bitmap.recycle()
                    }
                }
            } else {
                null
            }
        } ?: return null

        if (snap.activeProtocol == FcProtocol.MSP_DISPLAYPORT && snap.mspGrid == null) return null
        if (snap.activeProtocol == FcProtocol.MAVLINK && snap.mavlinkHud == null) return null

        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Also advances the shared MAVLINK first-seen time through computeLinkAgeSec.
        drawFrame(
            renderer = OsdRenderer(),
            canvas = canvas,
            width = width,
            height = height,
            snapshot = snap,
            atlas = atlas,
            scale = scale,
            linkAgeSec = computeLinkAgeSec(snap, SystemClock.uptimeMillis()),
            vrEnabled = vrEnabled,
            vrSecondary = vrSecondary,
            vrCenterX = vrCenterX,
            vrCenterY = vrCenterY
        )
        return output
    }

    override fun release() {
        // Sets the flag first so concurrent requestRedraw and bindTelemetry calls return early.
        if (released) return
        released = true
        val existingJob = telemetryJob
        if (existingJob != null) {
            existingJob.cancel(null)
        }
        telemetryJob = null
        detachSurface()
        // Closing the channel makes the loop's hasNext return false once no signal is pending.
        frameSignal.close(null)
        renderScope.cancel()
        // Stops the render thread; the atlas is recycled only after its field is cleared.
        dispatcher.close()
        renderExecutor.shutdownNow()
        val atlas = cachedAtlas
        cachedAtlas = null
        if (atlas != null && !atlas.bitmap.isRecycled) {
            atlas.bitmap.recycle()
        }
    }

    suspend fun renderLoop() {
        val signals = frameSignal.iterator()
        // Minimum interval between two drawn frames, about 30 frames per second
        val frameDelayMs = 33L
        var lastDrawTimeMs = 0L
        var lastSurfaceWidth = -1
        var lastSurfaceHeight = -1
        // The opposite booleans and NaN seeds differ from any real value, so the first pass on a
        // ready surface always draws.
        var lastVrEnabled = !vrEnabled
        var lastVrSecondary = !vrSecondary
        var lastVrCenterX = Float.NaN
        var lastVrCenterY = Float.NaN
        var lastSeq = Long.MIN_VALUE
        var lastLinkAgeSec = -1
        var lastEnabled = !enabledState.value
        var lastScale = Float.NaN
        var lastAtlasReady = false

        // Suspends until a signal arrives.
        while (signals.hasNext()) {
            signals.next()
            if (!coroutineContext.isActive) break
            if (released) break

            val nowMs = SystemClock.uptimeMillis()
            val sinceLastDrawMs = nowMs - lastDrawTimeMs
            // Example: last draw at 1000 and a signal at 1010 wait 23 ms. tryReceive then drops
            // any signal queued during the wait, since this pass reads the newest state anyway.
            if (lastDrawTimeMs > 0L && sinceLastDrawMs < frameDelayMs) {
                delay(frameDelayMs - sinceLastDrawMs)
                frameSignal.tryReceive()
            }

            val currentSnapshot = snapshot
            // Computed on every pass, including skipped ones, so MAVLINK link age keeps advancing.
            val linkAgeSec = computeLinkAgeSec(currentSnapshot, SystemClock.uptimeMillis())
            val currentEnabled = enabledState.value
            val currentScale = scale
            val currentVrEnabled = vrEnabled
            val currentVrSecondary = vrSecondary
            val currentVrCenterX = vrCenterX
            val currentVrCenterY = vrCenterY
            val currentAtlas = cachedAtlas
            val isAtlasReady = currentAtlas != null && !currentAtlas.bitmap.isRecycled

            var localWidth = 0
            var localHeight = 0
            var surfaceReady = false
            // The lock is released before the skip check and taken again to draw, so the draw
            // block rechecks validity.
            synchronized(lock) {
                if (surfaceValid && surfaceHolder != null) {
                    localWidth = surfaceWidth
                    localHeight = surfaceHeight
                    surfaceReady = true
                }
            }
            // The signal is dropped; attachSurface sends a new one when a surface appears.
            if (!surfaceReady) continue

            var skipRendering = false
            // Other protocols compare seq only. MAVLINK also needs linkAgeSec unchanged before the
            // frame can be skipped.
            if (currentSnapshot.seq == lastSeq &&
                (currentSnapshot.activeProtocol != FcProtocol.MAVLINK || linkAgeSec == lastLinkAgeSec)) {
                // Any change in settings forces a redraw even when seq is unchanged.
                if (currentEnabled != lastEnabled || currentScale != lastScale ||
                    currentVrEnabled != lastVrEnabled || currentVrSecondary != lastVrSecondary ||
                    currentVrCenterX != lastVrCenterX || currentVrCenterY != lastVrCenterY) {
                    // Continue to redraw due to state change
                } else if (isAtlasReady == lastAtlasReady && localWidth == lastSurfaceWidth && localHeight == lastSurfaceHeight) {
                    skipRendering = true
                }
            }
            if (skipRendering) continue

            var drawn = false
            // Drawing under lock makes detachSurface wait until the canvas is posted.
            synchronized(lock) {
                val localHolder = surfaceHolder
                val surface = localHolder?.getSurface()
                if (localHolder != null && surfaceValid && surface != null && surface.isValid) {
                    // Falls back to a software canvas if the hardware lock throws; a null canvas
                    // means no draw.
                    val canvas: Canvas? = runCatching { localHolder.lockHardwareCanvas() }
                        .getOrElse { runCatching { localHolder.lockCanvas() }.getOrNull() }
                    if (canvas != null) {
                        try {
                            // Cleared on every draw, so a disabled or disconnected overlay becomes
                            // fully transparent.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            if (currentEnabled && currentSnapshot.connected) {
                                drawFrame(
                                    renderer = osdDrawer,
                                    canvas = canvas,
                                    width = canvas.width,
                                    height = canvas.height,
                                    snapshot = currentSnapshot,
                                    atlas = currentAtlas,
                                    scale = currentScale,
                                    linkAgeSec = linkAgeSec,
                                    vrEnabled = currentVrEnabled,
                                    vrSecondary = currentVrSecondary,
                                    vrCenterX = currentVrCenterX,
                                    vrCenterY = currentVrCenterY
                                )
                            }
                        } finally {
                            // Runs in finally so the surface is unlocked even if drawing throws;
                            // errors from the unlock itself are ignored.
                            runCatching { localHolder.unlockCanvasAndPost(canvas) }
                        }
                        drawn = true
                    }
                }
            }
            // The last* values stay unchanged, so the next signal retries the draw.
            if (!drawn) continue

            lastSeq = currentSnapshot.seq
            lastDrawTimeMs = SystemClock.uptimeMillis()
            lastVrEnabled = currentVrEnabled
            lastScale = currentScale
            lastLinkAgeSec = linkAgeSec
            lastEnabled = currentEnabled
            lastVrSecondary = currentVrSecondary
            lastVrCenterX = currentVrCenterX
            lastVrCenterY = currentVrCenterY
            lastSurfaceWidth = localWidth
            lastSurfaceHeight = localHeight
            lastAtlasReady = isAtlasReady
        }
    }

    /**
     * Draws once at full size, or once per eye rect from VrEyeLayout. The clip and translate let
     * the renderer draw from origin 0,0 at the rect's size, and each save/restore pair undoes
     * them. Rects with zero size are skipped.
     */
    fun drawFrame(
        renderer: OsdRenderer,
        canvas: Canvas,
        width: Int,
        height: Int,
        snapshot: OsdFrameSnapshot,
        atlas: FontAtlas?,
        scale: Float,
        linkAgeSec: Int,
        vrEnabled: Boolean,
        vrSecondary: Boolean,
        vrCenterX: Float,
        vrCenterY: Float
    ) {
        if (!vrEnabled) {
            renderer.drawFrame(canvas, width, height, snapshot, atlas, scale, linkAgeSec)
            return
        }
        val eyeRects = VrEyeLayout.computeEyeRects(width, height, vrSecondary, vrCenterX, vrCenterY)
        val left = eyeRects.first
        val right = eyeRects.second
        if (left.width > 0 && left.height > 0) {
            canvas.save()
            canvas.clipRect(left.left, left.top, left.right, left.bottom)
            canvas.translate(left.left.toFloat(), left.top.toFloat())
            renderer.drawFrame(canvas, left.width, left.height, snapshot, atlas, scale, linkAgeSec)
            canvas.restore()
        }
        if (right.width > 0 && right.height > 0) {
            canvas.save()
            canvas.clipRect(right.left, right.top, right.right, right.bottom)
            canvas.translate(right.left.toFloat(), right.top.toFloat())
            renderer.drawFrame(canvas, right.width, right.height, snapshot, atlas, scale, linkAgeSec)
            canvas.restore()
        }
    }
}
