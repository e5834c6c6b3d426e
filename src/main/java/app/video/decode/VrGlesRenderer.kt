/*
 * Sets up a private EGL context on its own HandlerThread, gives the decoder a Surface backed by an
 * external OES texture, and draws that texture into two eye viewports from VrEyeLayout. start
 * posts GlesInitTask and blocks for up to 2 s for the decoder surface. Frame-available callbacks,
 * setLayout redraws and RenderThreadTask kind 5 resizes all run on that one thread, so the GL-only
 * fields need no locking. release marks the renderer released, runs releaseGl on the GL thread
 * with a 1 s wait, then quits the looper.
 */
package app.video.decode

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.selrovex.gcs.core.contract.EyeRect
import com.selrovex.gcs.core.contract.VrEyeLayout
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Side-by-side VR output: the decoder renders into [surface] (an OES texture's SurfaceTexture), and
 * each new frame is drawn with GLES2 into the two eye rectangles of [VrEyeLayout.computeEyeRects]
 * on the display surface. All GL work runs on the renderer's own thread ([handler]).
 */
class VrGlesRenderer {
  /**
   * Set once by release through compareAndSet; setLayout and onSurfaceResized check it so no work
   * is queued or done once release has begun.
   */
  @JvmField val released = AtomicBoolean(false)
  /** The decoder's output surface; null until EGL is up, and after a failed setup. */
  @JvmField @Volatile var surface: Surface? = null
  /**
   * Handler of the GL thread; release clears it so later setLayout calls post nothing.
   */
  @JvmField @Volatile var handler: Handler? = null
  @JvmField @Volatile var displaySurface: Surface? = null
  /**
   * Only release reads it, to call quitSafely once GL teardown is done.
   */
  private var thread: HandlerThread? = null

  /**
   * Volatile because setLayout writes these on the caller's thread while drawFrame reads them on
   * the GL thread at each draw.
   */
  @Volatile private var keepAspect = true
  @Volatile private var ipdOffset = 0f
  @Volatile private var centerGap = 0f

  // GL thread only.
  private var eglDisplay: EGLDisplay? = null
  private var eglContext: EGLContext? = null
  private var eglSurface: EGLSurface? = null
  private var surfaceTexture: SurfaceTexture? = null
  private var textureId = 0
  private var program = 0
  private var positionHandle = 0
  private var texCoordHandle = 0
  private var texMatrixHandle = 0
  /**
   * Filled by getTransformMatrix on each new frame and passed as uTexMatrix, so the fixed 0..1
   * coordinates map onto the region and orientation the decoder produced.
   */
  private val texMatrix = FloatArray(16)
  private var viewWidth = 0
  private var viewHeight = 0
  /**
   * False until the first frame is latched, so earlier draws only clear to black and swap;
   * releaseGl resets it.
   */
  private var hasFrame = false
  /**
   * A full clip-space quad as a triangle strip (-1,-1), (1,-1), (-1,1), (1,1): corners 1 to 3 form
   * one triangle and 2 to 4 the other, so the quad fills whichever viewport drawEye sets.
   */
  private val positions: FloatBuffer = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
  private val texCoords: FloatBuffer = floatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))

  /**
   * Starts the GL thread and sets up EGL on [display]; returns the surface the decoder should
   * render into, or null when setup failed or timed out (the caller then [release]s).
   */
  fun start(display: Surface): Surface? {
    displaySurface = display
    val t = HandlerThread("ArgusVrGl")
    t.start()
    thread = t
    val h = Handler(t.looper)
    handler = h
    // result and latch go to GlesInitTask; whatever value is left in result is returned as the
    // decoder surface.
    val result = AtomicReference<Any?>()
    val latch = CountDownLatch(1)
    // post fails only when the looper is already quitting; null is then returned at once.
    if (!h.post(GlesInitTask(this, display, result, latch))) return null
    // On timeout null is returned while the init task may still be queued, so the caller must
    // still release.
    if (!latch.await(INIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return null
    return result.get() as Surface?
  }

  fun setLayout(keepAspect: Boolean, ipdOffset: Float, centerGap: Float) {
    this.keepAspect = keepAspect
    this.ipdOffset = ipdOffset
    this.centerGap = centerGap
    val h = handler
    if (h != null && !released.get()) {
      // released is checked again on the GL thread because release may run between posting and
      // running; drawFrame(false) redraws the last frame with the new layout.
      h.post { if (!released.get()) drawFrame(false) }
    }
  }

  /** Runs on the GL thread; throws when any EGL or GL step fails. */
  fun initEgl(display: Surface) {
    // Each EGL object goes into its field as soon as it exists, so releaseGl can free a partial
    // setup when a later step throws.
    val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    if (dpy == null || dpy == EGL14.EGL_NO_DISPLAY) throw IllegalStateException("eglGetDisplay failed")
    eglDisplay = dpy
    val version = IntArray(2)
    if (!EGL14.eglInitialize(dpy, version, 0, version, 1)) throw IllegalStateException("eglInitialize failed")
    // 8-bit RGBA, GLES2-capable, and able to back a window surface.
    val configAttribs = intArrayOf(
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
      EGL14.EGL_NONE
    )
    val configs = arrayOfNulls<EGLConfig>(1)
    val count = IntArray(1)
    if (!EGL14.eglChooseConfig(dpy, configAttribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
      throw IllegalStateException("eglChooseConfig found no config")
    }
    val config = configs[0] ?: throw IllegalStateException("eglChooseConfig returned no config")
    val ctx = EGL14.eglCreateContext(
      dpy, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
    )
    if (ctx == null || ctx == EGL14.EGL_NO_CONTEXT) throw IllegalStateException("eglCreateContext failed")
    eglContext = ctx
    val win = EGL14.eglCreateWindowSurface(dpy, config, display, intArrayOf(EGL14.EGL_NONE), 0)
    if (win == null || win == EGL14.EGL_NO_SURFACE) throw IllegalStateException("eglCreateWindowSurface failed")
    eglSurface = win
    // Must succeed before any GL call below, since program and texture creation act on this
    // thread's current context.
    if (!EGL14.eglMakeCurrent(dpy, win, win, ctx)) throw IllegalStateException("eglMakeCurrent failed")
    querySize()

    program = buildProgram()
    positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
    texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord")
    texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix")

    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    textureId = textures[0]
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

    val st = SurfaceTexture(textureId)
    // Passing handler delivers frame callbacks on this GL thread, where updateTexImage must run.
    st.setOnFrameAvailableListener(FrameAvailableListener(this), handler)
    surfaceTexture = st
    // Assigned last, so surface is non-null only after every step above succeeded.
    surface = Surface(st)
  }

  /** Draws both eyes; with [newFrame] the texture first takes the decoder's latest frame. GL thread. */
  fun drawFrame(newFrame: Boolean) {
    // All three are null before setup and after releaseGl, so a draw queued around release does
    // nothing.
    val dpy = eglDisplay ?: return
    val win = eglSurface ?: return
    val st = surfaceTexture ?: return
    if (newFrame) {
      // Latches the newest decoded frame into textureId; needs this thread's context current.
      st.updateTexImage()
      st.getTransformMatrix(texMatrix)
      hasFrame = true
    }
    GLES20.glViewport(0, 0, viewWidth, viewHeight)
    // Opaque black stays everywhere outside the eye rectangles, including the center gap.
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    if (hasFrame) {
      // Recomputed at every draw, so setLayout and resizes take effect at the next draw.
      val eyes = VrEyeLayout.computeEyeRects(viewWidth, viewHeight, keepAspect, ipdOffset, centerGap)
      GLES20.glUseProgram(program)
      // sTexture is never set, so it samples unit 0, the unit made active here.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
      GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0)
      GLES20.glEnableVertexAttribArray(positionHandle)
      GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions)
      GLES20.glEnableVertexAttribArray(texCoordHandle)
      GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords)
      drawEye(eyes.first)
      drawEye(eyes.second)
      GLES20.glDisableVertexAttribArray(positionHandle)
      GLES20.glDisableVertexAttribArray(texCoordHandle)
    }
    // Swaps even without a frame, so the display shows the black clear.
    EGL14.eglSwapBuffers(dpy, win)
  }

  private fun drawEye(eye: EyeRect) {
    // Skips empty rectangles; glViewport rejects negative sizes.
    if (eye.width <= 0 || eye.height <= 0) return
    // GL viewports count from the bottom edge, eye rectangles from the top.
    GLES20.glViewport(eye.left, viewHeight - eye.bottom, eye.width, eye.height)
    // With a 1080-pixel-high surface and eye.bottom 1000 the viewport origin is 1080 - 1000 = 80,
    // so the eye's lower edge sits 80 pixels above the surface bottom; the 4 strip vertices fill
    // that viewport.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
  }

  /** The display surface changed size: re-read it and redraw. GL thread (RenderThreadTask kind 5). */
  fun onSurfaceResized() {
    // May arrive through RenderThreadTask after release or before EGL exists; both cases return
    // without drawing.
    if (released.get() || eglSurface == null) return
    querySize()
    // Redraws the last latched frame at the new size without waiting for the decoder.
    drawFrame(false)
  }

  private fun querySize() {
    val dpy = eglDisplay ?: return
    val win = eglSurface ?: return
    val value = IntArray(1)
    EGL14.eglQuerySurface(dpy, win, EGL14.EGL_WIDTH, value, 0)
    viewWidth = value[0]
    EGL14.eglQuerySurface(dpy, win, EGL14.EGL_HEIGHT, value, 0)
    viewHeight = value[0]
  }

  /** Frees the texture surface and everything EGL holds; safe after a partial or failed setup. */
  fun releaseGl() {
    val decoderSurface = surface
    // Each field is cleared before its object is released, and each release runs in runCatching so
    // one failure does not stop the rest.
    surface = null
    if (decoderSurface != null) runCatching { decoderSurface.release() }
    val st = surfaceTexture
    surfaceTexture = null
    if (st != null) runCatching { st.release() }
    val dpy = eglDisplay
    // GL deletes run before the context is unbound, since they act on the current context.
    if (dpy != null && dpy != EGL14.EGL_NO_DISPLAY) {
      runCatching {
        if (program != 0) GLES20.glDeleteProgram(program)
        if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
      }
      runCatching {
        // Unbinds first so the surface and context can be destroyed, then releaseThread drops this
        // thread's EGL state.
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        eglSurface?.let { EGL14.eglDestroySurface(dpy, it) }
        eglContext?.let { EGL14.eglDestroyContext(dpy, it) }
        EGL14.eglReleaseThread()
      }
    }
    // Cleared even when teardown threw, so drawFrame and querySize return early afterwards.
    eglSurface = null
    eglContext = null
    eglDisplay = null
    program = 0
    textureId = 0
    hasFrame = false
  }

  /** Releases GL on its thread (waiting briefly, so the display surface is free after) and ends the thread. */
  fun release() {
    if (!released.compareAndSet(false, true)) return
    val h = handler
    val t = thread
    // Cleared first so setLayout finds no handler and posts no more redraws.
    handler = null
    thread = null
    // When start never ran there is no GL thread, so releaseGl runs on the caller's thread.
    if (h == null || t == null) {
      releaseGl()
      return
    }
    val done = CountDownLatch(1)
    val posted = h.post {
      try {
        releaseGl()
      } finally {
        done.countDown()
      }
    }
    if (posted) {
      try {
        // Waits at most 1000 ms so that, in the normal case, EGL no longer holds the display
        // surface when release returns.
        done.await(RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
    // quitSafely still runs messages already due, so a queued releaseGl runs before the looper
    // ends.
    t.quitSafely()
  }

  private fun buildProgram(): Int {
    val vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
    val fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
    val prog = GLES20.glCreateProgram()
    if (prog == 0) throw IllegalStateException("glCreateProgram failed")
    GLES20.glAttachShader(prog, vertex)
    GLES20.glAttachShader(prog, fragment)
    GLES20.glLinkProgram(prog)
    val status = IntArray(1)
    GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status, 0)
    // Attached shaders are only flagged for deletion here and are freed together with the program.
    GLES20.glDeleteShader(vertex)
    GLES20.glDeleteShader(fragment)
    if (status[0] != GLES20.GL_TRUE) {
      val log = GLES20.glGetProgramInfoLog(prog)
      GLES20.glDeleteProgram(prog)
      throw IllegalStateException("Program link failed: $log")
    }
    return prog
  }

  private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    if (shader == 0) throw IllegalStateException("glCreateShader failed")
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    // A status of 0 means compilation failed; the shader is deleted and its log is both logged and
    // thrown.
    if (status[0] == 0) {
      val log = GLES20.glGetShaderInfoLog(shader)
      GLES20.glDeleteShader(shader)
      Log.e(TAG, "Shader compile failed: $log")
      throw IllegalStateException("Shader compile failed: $log")
    }
    return shader
  }

  private companion object {
    const val TAG = "ExampleVrGl"
    const val INIT_TIMEOUT_MS = 2000L
    const val RELEASE_TIMEOUT_MS = 1000L

    const val VERTEX_SHADER = """
attribute vec4 aPosition;
attribute vec4 aTexCoord;
uniform mat4 uTexMatrix;
varying vec2 vTexCoord;
void main() {
  gl_Position = aPosition;
  vTexCoord = (uTexMatrix * aTexCoord).xy;
}
"""

    /**
     * The extension line comes first in the source, as samplerExternalOES needs it, and that
     * sampler is what reads an external OES texture.
     */
    const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTexCoord;
uniform samplerExternalOES sTexture;
void main() {
  gl_FragColor = texture2D(sTexture, vTexCoord);
}
"""

    fun floatBuffer(values: FloatArray): FloatBuffer {
      // Direct memory in native order, 4 bytes per float, so the 8 floats take 32 bytes; put then
      // leaves the position at the end, hence the reset to 0.
      val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
      buffer.put(values)
      buffer.position(0)
      return buffer
    }
  }
}
