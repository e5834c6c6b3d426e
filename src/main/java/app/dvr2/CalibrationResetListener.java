/*
 * Resets the VR calibration when its view is clicked: it moves both seek bars back to their
 * neutral positions, stores zero for both offsets in the controller's preferences and then keeps
 * the menu panel alive.
 */
package app.dvr2;

import android.view.View;
import android.widget.SeekBar;

import kotlin.jvm.internal.Intrinsics;

public final class CalibrationResetListener implements View.OnClickListener {

    public final SeekBar ipdSeekBar;
    public final SeekBar gapSeekBar;
    public final OverlayScreen controller;

    public CalibrationResetListener(SeekBar ipdSeekBar, SeekBar gapSeekBar, OverlayScreen controller) {
        this.ipdSeekBar = ipdSeekBar;
        this.gapSeekBar = gapSeekBar;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        SeekBar ipdSeekBar = this.ipdSeekBar;
        Intrinsics.checkNotNullParameter(ipdSeekBar, "$ipdSeekBar");
        SeekBar gapSeekBar = this.gapSeekBar;
        Intrinsics.checkNotNullParameter(gapSeekBar, "$gapSeekBar");
        OverlayScreen controller = this.controller;
        Intrinsics.checkNotNullParameter(controller, "this$0");
        // Under the mapping in SeekBarListener, progress 15 gives an IPD offset of 15 - 15 = 0,
        // which is the same value stored in preferences below.
        ipdSeekBar.setProgress(15);
        gapSeekBar.setProgress(0);
        controller.prefs.edit()
                .putInt("vr_ipd_offset_pct", 0)
                .putInt("vr_center_gap_pct", 0)
                .apply();
        MenuOverlayView menuPanel = controller.menuPanel;
        // The null check lets the reset run even when no menu panel is set.
        if (menuPanel != null) menuPanel.keepAlive();
    }
}
