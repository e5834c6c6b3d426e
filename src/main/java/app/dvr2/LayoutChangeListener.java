package app.dvr2;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds an OverlayScreen; a pure move keeps width and height, so it causes no surface re-layout.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final OverlayScreen controller;

    public LayoutChangeListener(OverlayScreen controller) {
        this.controller = controller;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        OverlayScreen controller = this.controller;
        Intrinsics.checkNotNullParameter(controller, "this$0");
        // Only re-layout the surface when the view size actually changed
        if (r - l != or - ol || b - t != ob - ot) {
            // Both flags are read at each change, so the current lockAspect and VR state apply.
            controller.updateSurfaceLayout(
                    (Boolean) controller.lockAspect.getValue(),
                    (Boolean) controller.vrModeEnabled.getValue());
        }
    }
}
