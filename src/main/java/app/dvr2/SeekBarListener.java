/*
 * Drives the two VR calibration sliders: kind 0 is the center gap and any other kind is the IPD
 * offset. While the thumb moves, it clamps the progress, writes it into the controller's state,
 * shows it in the label and reapplies VR mode if that mode is enabled. Touch start and touch stop
 * set sliderDragging around a call to syncAutoHide. Only touch stop writes the value to
 * preferences.
 */
package app.dvr2;

import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.ranges.RangesKt;
import util.Formats;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final int kind;
    public final OverlayScreen controller;
    public final TextView valueLabel;

    public SeekBarListener(OverlayScreen controller, TextView valueLabel, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.valueLabel = valueLabel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            case 0: {
                // The gap is clamped to 0..12 whatever the bar's maximum, so a progress of 20
                // still shows and applies 12%.
                int gap = RangesKt.coerceIn(progress, 0, 12);
                OverlayScreen ctrl = this.controller;
                ctrl.centerGapPct.setValue(gap);
                this.valueLabel.setText(gap + "%");
                // With VR mode off, the value is only stored in centerGapPct and the layout is not
                // reapplied here.
                if (((Boolean) ctrl.vrModeEnabled.getValue()).booleanValue()) {
                    OverlayScreen.applyVrMode(ctrl, true,
                            ((Boolean) ctrl.lockAspect.getValue()).booleanValue(),
                            ((Number) ctrl.ipdOffsetPct.getValue()).intValue(), gap);
                }
                return;
            }
            default: {
                // Progress 0..30 maps to an IPD offset of -15..15
                int offset = RangesKt.coerceIn(progress - 15, -15, 15);
                OverlayScreen ctrl = this.controller;
                // Progress 20 becomes offset 5. A progress above 30 still stops at 15 because of
                // the clamp.
                ctrl.ipdOffsetPct.setValue(offset);
                this.valueLabel.setText(Formats.signed(offset));
                if (((Boolean) ctrl.vrModeEnabled.getValue()).booleanValue()) {
                    OverlayScreen.applyVrMode(ctrl, true,
                            ((Boolean) ctrl.lockAspect.getValue()).booleanValue(), offset,
                            ((Number) ctrl.centerGapPct.getValue()).intValue());
                }
                return;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0: {
                OverlayScreen ctrl = this.controller;
                // sliderDragging is set before syncAutoHide, so that call sees a drag in progress.
                ctrl.sliderDragging = true;
                OverlayScreen.syncAutoHide(ctrl);
                return;
            }
            default: {
                OverlayScreen ctrl = this.controller;
                ctrl.sliderDragging = true;
                OverlayScreen.syncAutoHide(ctrl);
                return;
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0: {
                OverlayScreen ctrl = this.controller;
                ctrl.sliderDragging = false;
                // Preferences are written only on release, not on each progress change, so one
                // drag makes one write. The stored value is the last clamped one held in
                // centerGapPct.
                ctrl.prefs.edit()
                        .putInt("vr_center_gap_pct", ((Number) ctrl.centerGapPct.getValue()).intValue())
                        .apply();
                OverlayScreen.syncAutoHide(ctrl);
                MenuOverlayView panel = ctrl.menuPanel;
                if (panel != null) panel.keepAlive();
                return;
            }
            default: {
                OverlayScreen ctrl = this.controller;
                ctrl.sliderDragging = false;
                ctrl.prefs.edit()
                        .putInt("vr_ipd_offset_pct", ((Number) ctrl.ipdOffsetPct.getValue()).intValue())
                        .apply();
                OverlayScreen.syncAutoHide(ctrl);
                MenuOverlayView panel = ctrl.menuPanel;
                if (panel != null) panel.keepAlive();
                return;
            }
        }
    }
}
