/*
 * Builds one port's receive, assemble, decode and display chain and publishes its state. The
 * constructor wires the assembler, decoder and receiver and names the workers after the port.
 * bindSurface must run first: it attaches the view, picks the output and starts receiving. Surface
 * and VR changes all go through bindOutput under lock, while report and onReceiveTimeout move the
 * published state. stop silences setState for good, and release then writes Idle directly.
 */
package app.video.decode

import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import app.container.VideoPipelineHandler
import app.osd.OsdSurfaceCallback
import com.selrovex.gcs.core.contract.VideoCodecType
import com.selrovex.gcs.core.contract.VideoStreamState
import com.selrovex.gcs.core.contract.VideoStreamStats
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One RTP video stream on one UDP port: [UdpReceiver] feeds [RtpPacketCallback], which fills the
 * [AccessUnitAssembler]; each finished unit goes through [VideoPipelineHandler] variant 1 to the raw
 * tap (primary only) and the [VideoDecoder], which renders on the bound [SurfaceView], or into the
 * [VrGlesRenderer] while VR is on.
 *
 * State goes to [outputState]: Listening once bound, Decoding(stats) once the decoder runs (stats
 * about once a second), Reconnecting after a receive timeout that follows data, Error on socket or
 * decoder failure, Idle after [release].
 *
 * ## Locks
 * [lock] guards the surface, the VR renderer and the VR settings; callers may hold the pipeline's
 * stateLock first. The receiver thread never takes [lock].
 */
class VideoStreamSession(
  @JvmField val pipeline: PixelCopyVideoPipeline,
  @JvmField val port: Int,
  codec: VideoCodecType?,
  @JvmField @Volatile var isPrimary: Boolean,
  @JvmField @Volatile var outputState: MutableStateFlow<VideoStreamState>,
) {
  /**
   * bindSurface, setSurface, applyVrMode and release all enter this monitor.
   */
  @JvmField val lock = Any()

  /** Set once by [stop]; packets, units, errors and state changes after it are ignored. */
  @JvmField val closed = AtomicBoolean(false)

  /**
   * Read by report for the bitrate. onReceiveTimeout also reads it, and 0 there means no data has
   * arrived yet.
   */
  @JvmField val receivedBytes = AtomicLong(0)
  /**
   * Decides in report whether Decoding is published or the Listening fallback applies.
   */
  @JvmField @Volatile var decoderStarted = false
  /**
   * Mirrors the last value set here so report can test for Reconnecting; outputState is a public
   * var and may be swapped.
   */
  @JvmField @Volatile var streamState: VideoStreamState = VideoStreamState.Idle

  /**
   * Finished units go to this session's onAccessUnit through the handler, and stream restarts go
   * to onDiscontinuity.
   */
  @JvmField
  val assembler = AccessUnitAssembler(
    codec,
    ::onDiscontinuity,
    VideoPipelineHandler(1, this, VideoStreamSession::class.java, "onAccessUnit",
      "onAccessUnit(Lcom/selrovex/gcs/core/contract/AccessUnit;)V", 0, 1)
  )
  /**
   * Named after the port, so port 5600 gives ArgusVideoDecoder-5600.
   */
  @JvmField val decoder = VideoDecoder("ArgusVideoDecoder-$port")
  /**
   * Built here but started only in bindSurface. Packets go to onPacket, silences to
   * onReceiveTimeout and failures to onReceiverError.
   */
  @JvmField
  val receiver = UdpReceiver(
    port,
    "ArgusUdpRtp-$port",
    RtpPacketCallback(3, this, VideoStreamSession::class.java, "onPacket", "onPacket([BIJ)V", 0),
    ::onReceiveTimeout,
    VideoPipelineHandler(1, this, VideoStreamSession::class.java, "onReceiverError",
      "onReceiverError(Ljava/lang/Throwable;)V", 0, 2)
  )

  @JvmField @Volatile var surfaceView: SurfaceView? = null
  /** The display surface of [surfaceView]; null while it does not exist. */
  @JvmField @Volatile var surface: Surface? = null
  @JvmField @Volatile var renderer: VrGlesRenderer? = null
  /**
   * Added to the view's holder in bindSurface and removed in release.
   */
  @JvmField val surfaceCallback = OsdSurfaceCallback(1, this)

  /**
   * The four VR fields come from the pipeline in bindSurface for a primary session, otherwise only
   * from applyVrMode.
   */
  private var vrEnabled = false
  private var vrKeepAspect = true
  private var vrIpd = 0f
  private var vrGap = 0f
  /** A display surface on which the VR renderer failed; retried after it goes away or VR is toggled. */
  private var vrUnavailableOn: Surface? = null

  // Rate window, touched on the receiver thread only.
  private var windowStartNs = System.nanoTime()
  private var windowFrames = 0L
  private var windowBytes = 0L
  private var decodedFps = 0f
  private var rxBitrateKbps = 0

  /** Binds to [view] (VR settings from the pipeline for a primary), publishes Listening, starts receiving. */
  fun bindSurface(view: SurfaceView) {
    synchronized(lock) {
      // A secondary session keeps VR off until applyVrMode turns it on.
      if (isPrimary) {
        vrEnabled = pipeline.vrMode
        vrKeepAspect = pipeline.vrKeepAspect
        vrIpd = pipeline.vrIpdOffset
        vrGap = pipeline.vrCenterGap
      }
      surfaceView = view
      val holder = view.holder
      holder.addCallback(surfaceCallback)
      // A surface that already exists gets no surfaceCreated for this callback.
      val current = holder.surface
      // A surface that exists but is invalid counts as none.
      setSurface(if (current != null && current.isValid) current else null)
    }
    // Published after leaving the lock and before the receiver starts, so Listening always comes
    // before any state the received data causes.
    setState(VideoStreamState.Listening(port))
    receiver.start()
  }

  fun setSurface(newSurface: Surface?) {
    synchronized(lock) {
      surface = newSurface
      // Losing the surface clears the failure mark, so the next surface gets a VR attempt even if
      // it is the same object.
      if (newSurface == null) vrUnavailableOn = null
      bindOutput()
    }
  }

  fun updateSurface(newSurface: Surface?) = setSurface(newSurface)

  /**
   * The port parameter hides the field and is used only in the log line.
   */
  fun applyVrMode(port: Int, enabled: Boolean, keepAspect: Boolean, ipd: Float, gap: Float) {
    synchronized(lock) {
      // Only toggling VR clears the mark; changing keepAspect, ipd or gap alone does not.
      if (enabled != vrEnabled) vrUnavailableOn = null
      vrEnabled = enabled
      vrKeepAspect = keepAspect
      vrIpd = ipd
      vrGap = gap
      Log.d(TAG, "VR mode $enabled on port $port")
      bindOutput()
    }
  }

  /**
   * Points the decoder at the display surface, or at a VR renderer drawing on it. A switch between
   * the two drops the codec first (it is rebuilt at the next key frame), since the display surface
   * takes only one producer at a time. Called under [lock].
   */
  private fun bindOutput() {
    val display = surface
    // A closed session never gets a renderer, so after stop this always falls through to direct
    // output.
    val wantVr = vrEnabled && display != null && display.isValid && display !== vrUnavailableOn &&
      !closed.get()
    val current = renderer
    if (current != null) {
      // Same display and a live renderer: only the layout changes, and the decoder keeps its
      // surface.
      if (wantVr && current.displaySurface === display && !current.released.get()) {
        current.setLayout(vrKeepAspect, vrIpd, vrGap)
        return
      }
      // The decoder is detached first, so it no longer targets the renderer's surface when the
      // renderer is released.
      decoder.setSurface(null)
      renderer = null
      current.release()
    }
    if (wantVr && display != null) {
      decoder.setSurface(null)
      val created = VrGlesRenderer()
      created.setLayout(vrKeepAspect, vrIpd, vrGap)
      val textureSurface = created.start(display)
      // A null from start means VR failed. The new renderer is released and this display is
      // marked, so later calls skip VR here until the mark is cleared.
      if (textureSurface != null) {
        renderer = created
        decoder.setSurface(textureSurface)
        return
      }
      created.release()
      vrUnavailableOn = display
      Log.w(TAG, "VR renderer unavailable on port $port, decoding straight to the surface")
    }
    // Reached with VR off, after a VR failure, or with no surface. A null display leaves the
    // decoder without an output.
    decoder.setSurface(display)
  }

  fun setState(state: VideoStreamState) {
    // After stop nothing gets through; release writes Idle around this check.
    if (closed.get()) return
    streamState = state
    outputState.value = state
  }

  /** The decoder produced its first unit: the rate window restarts and, if [publish], Decoding goes out. */
  fun startDecoder(publish: Boolean) {
    windowStartNs = System.nanoTime()
    // The baselines come from the current counters, so the first window counts no frames or bytes
    // from before the start.
    windowFrames = decoder.renderedFrameCount.get()
    windowBytes = receivedBytes.get()
    if (publish) report(true)
  }

  /**
   * Runs after every packet. Rates are recomputed once a second; the state is published then, or
   * at once when [force]: Decoding while the decoder runs, back to Listening from Reconnecting
   * before that.
   */
  fun report(force: Boolean) {
    if (closed.get()) return
    val now = System.nanoTime()
    val elapsed = now - windowStartNs
    // For example, after 1.25 s with frames going from 30 to 105, fps is 75 / 1.25 = 60. A byte
    // delta of 1,000,000 gives 8,000,000 / 1000 / 1.25 = 6400 kbps.
    if (elapsed >= 1_000_000_000L) {
      val frames = decoder.renderedFrameCount.get()
      val bytes = receivedBytes.get()
      val seconds = elapsed / 1e9
      decodedFps = ((frames - windowFrames) / seconds).toFloat()
      rxBitrateKbps = ((bytes - windowBytes) * 8 / 1000.0 / seconds).toInt()
      windowStartNs = now
      windowFrames = frames
      windowBytes = bytes
    } else if (!force) {
      return
    }
    // Before the decoder starts, any state other than Reconnecting is left as it is.
    if (decoderStarted) {
      setState(VideoStreamState.Decoding(currentStats()))
    } else if (streamState is VideoStreamState.Reconnecting) {
      setState(VideoStreamState.Listening(port))
    }
  }

  fun currentStats(): VideoStreamStats {
    // Until the decoder reports a size greater than 0, the assembler's size is shown.
    val decodedWidth = decoder.width
    val decodedHeight = decoder.height
    return VideoStreamStats(
      codec = assembler.activeCodec,
      width = if (decodedWidth > 0) decodedWidth else assembler.width,
      height = if (decodedHeight > 0) decodedHeight else assembler.height,
      decodedFps = decodedFps,
      rxBitrateKbps = rxBitrateKbps,
      rtpPacketsReceived = assembler.packetCount,
      rtpSequenceGaps = assembler.lostCount,
      droppedFramesChase = decoder.droppedInputCount.get(),
    )
  }

  /** A second of silence; after data has arrived the stream is Reconnecting. */
  private fun onReceiveTimeout() {
    // With no bytes ever received, silence leaves the state at Listening.
    if (closed.get() || receivedBytes.get() == 0L) return
    setState(VideoStreamState.Reconnecting(port, currentStats()))
  }

  /** The assembler saw a new SSRC or a sequence restart; it waits for the next key frame itself. */
  private fun onDiscontinuity() {
    Log.i(TAG, "RTP stream restart on port $port")
  }

  /** Stops receiving and drops the assembler and decoder state; the session cannot restart. */
  fun stop() {
    // Only the first caller goes on; later calls, including the one inside release, return here.
    if (!closed.compareAndSet(false, true)) return
    receiver.stop()
    AccessUnitAssembler.reset(assembler)
    synchronized(decoder.lock) {
      decoder.reset()
    }
  }

  /** [stop], unbind from the view, release the VR renderer, and publish Idle. */
  fun release() {
    stop()
    synchronized(lock) {
      val view = surfaceView
      surfaceView = null
      if (view != null) {
        // A failure while removing the callback is swallowed, so release still drops the renderer
        // and the surface.
        runCatching { view.holder.removeCallback(surfaceCallback) }
      }
      val current = renderer
      renderer = null
      current?.release()
      surface = null
      decoder.setSurface(null)
    }
    // Written directly because setState ignores every call once stop has closed the session.
    streamState = VideoStreamState.Idle
    outputState.value = VideoStreamState.Idle
  }

  private companion object {
    const val TAG = "ArgusVideoPipeline"
  }
}
