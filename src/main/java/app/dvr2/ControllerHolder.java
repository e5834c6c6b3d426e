/*
 * Holds an OverlayScreen reference and implements OverlayCallbacks without adding any methods.
 */
package app.dvr2;

public final class ControllerHolder implements OverlayCallbacks {

    public final OverlayScreen controller;

    public ControllerHolder(OverlayScreen controller) {
        this.controller = controller;
    }
}
