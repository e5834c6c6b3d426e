/*
 * Lets one class serve three one-argument callbacks into OverlayScreen, chosen by the kind fixed
 * at construction. Each call casts its argument to the type that kind expects and returns Unit.
 */
package app.dvr2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * One-argument callback; kind 0 sets controls visibility, 1 passes a manual override string to the
 * network monitor, any other kind stores webPanelOpen.
 */
public final class HudCallback extends Lambda<Unit> implements Function1<Object, Unit> {

    public final int kind;
    public final OverlayScreen controller;

    public HudCallback(OverlayScreen controller, int kind) {
        super(1);
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Unit invoke(Object arg) {
        switch (this.kind) {
            case 0: {
                // A non-Boolean argument throws ClassCastException here, and a null one throws
                // NullPointerException on unboxing.
                boolean visible = ((Boolean) arg).booleanValue();
                OverlayScreen.updateControlsVisibility(this.controller, visible);
                return Unit.INSTANCE;
            }
            case 1: {
                String override = (String) arg;
                this.controller.networkMonitor.updateManualOverride(override);
                return Unit.INSTANCE;
            }
            default: {
                boolean webPanelShown = ((Boolean) arg).booleanValue();
                OverlayScreen overlayScreen = this.controller;
                // The flag is stored before syncAutoHide is called, so that call runs with the
                // updated value on the controller.
                overlayScreen.webPanelOpen = webPanelShown;
                OverlayScreen.syncAutoHide(overlayScreen);
                return Unit.INSTANCE;
            }
        }
    }
}
