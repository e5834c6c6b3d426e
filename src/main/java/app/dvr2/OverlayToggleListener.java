/*
 * Handles two taps on the overlay screen, chosen by kind: kind 0 shows or hides the menu overlay,
 * and any other kind launches video target binding on the controller's coroutine scope. The show
 * path cancels pending hides and animations before fading in, then schedules a fresh auto-hide.
 */
package app.dvr2;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

public final class OverlayToggleListener implements View.OnClickListener {
    public final int kind;
    public final OverlayScreen controller;

    public OverlayToggleListener(OverlayScreen controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                OverlayScreen screen = this.controller;
                MenuOverlayView menuPanel = screen.menuPanel;
                if (menuPanel != null) {
                    // The menu is hidden only when both the visible flag and the view's actual
                    // visibility say it is shown; otherwise it is shown, so a flag left true on a
                    // hidden view still brings the menu back.
                    if (menuPanel.visible && menuPanel.getVisibility() == View.VISIBLE) {
                        menuPanel.hidePanel();
                        return;
                    }
                    // The pending auto-hide is removed before showing, so an earlier timer cannot
                    // hide the menu straight away.
                    menuPanel.removeCallbacks(menuPanel.hideRunnable);
                    menuPanel.visible = true;
                    menuPanel.setVisibility(View.VISIBLE);
                    Function1<Boolean, Unit> visibilityListener = menuPanel.onVisibilityChanged;
                    if (visibilityListener != null) {
                        visibilityListener.invoke(Boolean.TRUE);
                    }
                    // Any running animation is cancelled before fading to full alpha over 150 ms,
                    // and then a fresh auto-hide is scheduled.
                    menuPanel.animate().cancel();
                    menuPanel.animate().alpha(1.0f).setDuration(200 - 50).start();
                    menuPanel.scheduleAutoHide();
                    return;
                }
                return;
            }
            default: {
                OverlayScreen screen = this.controller;
                CoroutineScope flowScope = screen.scope;
                // Without a scope the tap does nothing.
                if (flowScope != null) {
                    LaunchersKt.launchBindVideoTarget(flowScope, screen);
                    return;
                }
                return;
            }
        }
    }
}
