package app.dvr2;

/**
 * Marker type of the menu listener slot; every user casts it to ControllerHolder.
 */
public interface OverlayCallbacks {
}
