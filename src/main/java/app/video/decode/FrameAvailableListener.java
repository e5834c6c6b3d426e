/*
 * Redraws the VrGlesRenderer each time the SurfaceTexture reports a new frame, doing nothing once
 * the renderer's released flag is set.
 */
package app.video.decode;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final VrGlesRenderer renderer;

    public FrameAvailableListener(VrGlesRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!renderer.released.get()) {
            renderer.drawFrame(true);
        }

    }
}
