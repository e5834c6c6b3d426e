/*
 * A Runnable that carries an overlay screen and re-applies that screen's current mode when it
 * runs.
 */
package util;

import app.dvr2.OverlayScreen;

/**
 * Work posted to a view's queue so that it runs after the current layout pass. Kind 4 applies the
 * overlay's current mode once the container has its size: surface boxes, VR and panel visibility.
 */
public final class ViewTask implements Runnable {
    public final int kind;
    public final OverlayScreen screen;

    public ViewTask(int kind, OverlayScreen screen) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.applyMode(this.screen.getMode());
    }
}
