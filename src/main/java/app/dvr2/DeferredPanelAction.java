/*
 * A Runnable that carries one of two deferred steps for a MenuOverlayView, chosen by an integer
 * code when it is built. The owner's flags are read when run executes, not when the task is
 * created. A state change during the delay, such as the panel being shown again or auto-hide being
 * paused, therefore cancels the step.
 */
package app.dvr2;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredPanelAction implements Runnable {

    /** 0 removes the panel if it is no longer visible; any other action hides it unless auto-hide is paused. */
    public final int action;

    public final MenuOverlayView owner;

    public DeferredPanelAction(MenuOverlayView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action){
            case 0:
                MenuOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");

                if(!owner.visible){
                    owner.setVisibility(View.GONE);
                }
                return;
            default:
                MenuOverlayView owner1 = this.owner;
                Intrinsics.checkNotNullParameter(owner1, "this$0");

                if(!owner1.autoHidePaused){
                    owner1.hidePanel();
                }
                return;
        }
    }
}
