/*
 * Routes SurfaceHolder lifecycle events to one of two targets chosen at construction. For the OSD
 * renderer it updates surface validity and size under the renderer's lock, only while the holder
 * is the one the renderer is bound to, then requests a redraw. For a video session it passes the
 * surface to updateSurface, except that a size change on the same surface only posts a task to the
 * running renderer, and destruction passes null.
 */
package app.osd;

import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import common.RenderThreadTask;
import app.video.decode.VideoStreamSession;
import app.video.decode.VrGlesRenderer;

// kind 0 drives an OsdSurfaceRenderer, any other kind a VideoStreamSession
public final class OsdSurfaceCallback implements SurfaceHolder.Callback {
    public final int kind;
    /**
     * Cast on every callback according to kind, so a target of the wrong type throws
     * ClassCastException.
     */
    public final Object target;

    public OsdSurfaceCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        switch (kind) {
            case 0:
                OsdSurfaceRenderer renderer = (OsdSurfaceRenderer) target;
                synchronized (renderer.lock) {
                    // A callback from a holder the renderer no longer uses leaves its state
                    // unchanged.
                    if (renderer.surfaceHolder == holder) {
                        renderer.surfaceValid = true;
                        Rect frame = holder.getSurfaceFrame();
                        // An empty or null frame keeps the previous size.
                        if (frame != null && frame.width() > 0 && frame.height() > 0) {
                            renderer.surfaceWidth = frame.width();
                            renderer.surfaceHeight = frame.height();
                        }
                    }
                }
                // Called outside the lock, even when the holder did not match.
                renderer.requestRedraw();
                break;
            default:
                ((VideoStreamSession) target).updateSurface(holder.getSurface());
                break;
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        switch (kind) {
            case 0:
                OsdSurfaceRenderer renderer = (OsdSurfaceRenderer) target;
                synchronized (renderer.lock) {
                    if (renderer.surfaceHolder == holder) {
                        renderer.surfaceValid = true;
                        renderer.surfaceWidth = width;
                        renderer.surfaceHeight = height;
                    }
                }
                renderer.requestRedraw();
                break;
            default:
                VideoStreamSession videoStreamSession = (VideoStreamSession) target;
                synchronized (videoStreamSession.lock) {
                    VrGlesRenderer vrRenderer = videoStreamSession.renderer;
                    // same surface: only ask the running renderer to pick up the new size
                    if (vrRenderer != null && holder.getSurface() == videoStreamSession.surface) {
                        // Skipped once the renderer is released or has no handler, but the method
                        // still returns without rebinding the surface.
                        if (!vrRenderer.released.get()) {
                            Handler handler = vrRenderer.handler;
                            if (handler != null) {
                                handler.post(new RenderThreadTask(5, vrRenderer));
                            }
                        }
                        return;
                    }
                }
                // Called after leaving the session lock.
                videoStreamSession.updateSurface(holder.getSurface());
                break;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        switch (kind) {
            case 0:
                OsdSurfaceRenderer renderer = (OsdSurfaceRenderer) target;
                synchronized (renderer.lock) {
                    if (renderer.surfaceHolder == holder) {
                        // The size is kept and no redraw is requested; surfaceCreated sets the
                        // surface valid again.
                        renderer.surfaceValid = false;
                    }
                }
                break;
            default:
                ((VideoStreamSession) target).updateSurface(null);
                break;
        }
    }
}
