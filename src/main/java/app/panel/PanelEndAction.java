/*
 * One Runnable type carries several deferred actions. kind picks the branch, and target and arg
 * are cast to the types that branch expects. A mismatched pairing throws ClassCastException when
 * the action runs. Any kind other than 2 or 3 does nothing.
 */
package app.panel;

import android.view.View;

import app.dvr2.WebViewPanel;
import app.video.decode.PixelCopyVideoPipeline;
import app.video.decode.VideoStreamSession;

import com.selrovex.gcs.core.contract.VideoStreamState;

/**
 * Deferred end actions. kind 2: end of the web panel's hide slide, target the WebViewPanel and arg
 * its overlay view. kind 3: PiP downgrade, target the failed secondary VideoStreamSession and arg
 * its PixelCopyVideoPipeline.
 */
public final class PanelEndAction implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public PanelEndAction(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                // A show that started during the slide keeps the overlay.
                if (!((WebViewPanel) target).visible) {
                    ((View) arg).setVisibility(View.GONE);
                }
                break;
            // stop runs first and closes the session. After that its own setState ignores calls,
            // so Idle is written straight to the pipeline's secondary flow.
            case 3:
                ((VideoStreamSession) target).stop();
                ((PixelCopyVideoPipeline) arg).secondaryStateFlow.setValue(VideoStreamState.Idle.INSTANCE);
                break;
            default:
                break;
        }
    }
}
