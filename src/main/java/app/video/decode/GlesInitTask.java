/*
 * Sets up EGL for the renderer on the display surface and reports the outcome to a waiting thread:
 * the renderer's surface goes into resultSurface on success, and null after releasing GL on
 * failure.
 */
package app.video.decode;

import android.util.Log;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class GlesInitTask implements Runnable {
    public final VrGlesRenderer renderer;
    public final Surface displaySurface;
    public final AtomicReference resultSurface;
    public final CountDownLatch latch;

    public GlesInitTask(VrGlesRenderer renderer, Surface displaySurface, AtomicReference resultSurface, CountDownLatch latch) {
        this.renderer = renderer;
        this.displaySurface = displaySurface;
        this.resultSurface = resultSurface;
        this.latch = latch;
    }

    @Override
    public final void run() {

        try {
            renderer.initEgl(displaySurface);
            resultSurface.set(renderer.surface);
        } catch (Throwable throwable) {
            // The waiting caller is released even when setup fails.
            try {
                Log.e("ExampleVrGl", "Failed to initialize VR GLES2 renderer", throwable);
                renderer.releaseGl();
                resultSurface.set(null);
            } finally {
                latch.countDown();
            }

            return;
        }

        // Counted down only after resultSurface is set, so a thread returning from await sees the
        // final value.
        latch.countDown();
    }
}
