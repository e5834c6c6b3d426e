/*
 * Re-applies the overlay surface layout when the observed view's size changes. It passes the
 * controller's current aspect-lock and VR-mode values, so the layout follows those settings.
 */
package app.dvr2;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final OverlayScreen controller;

    public LayoutChangeListener(OverlayScreen controller) {
        this.controller = controller;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        OverlayScreen controller = this.controller;
        Intrinsics.checkNotNullParameter(controller, "this$0");
        // Only re-layout the surface when the view size actually changed
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            controller.updateSurfaceLayout(
                    controller.lockAspect.getValue(),
                    controller.vrModeEnabled.getValue());
        }
    }
}
