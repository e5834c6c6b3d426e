/*
 * Runs one renderer action chosen by kind on whatever thread it is posted to; only kind 5 does
 * anything, and it calls onSurfaceResized on a VrGlesRenderer target.
 */
package common;

import app.video.decode.VrGlesRenderer;

/**
 * Runnable posted to a renderer thread. kind 5: the VR renderer's display surface changed size.
 */
public final class RenderThreadTask implements Runnable {
    public final int kind;
    public final Object target;

    public RenderThreadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // For kind 5, target must be a VrGlesRenderer, or the cast throws ClassCastException.
            case 5:
                ((VrGlesRenderer) target).onSurfaceResized();
                break;
            default:
                break;
        }
    }
}
