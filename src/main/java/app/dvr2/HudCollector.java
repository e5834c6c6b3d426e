/*
 * Routes values from four flows into the overlay UI, with the work chosen by the kind given at
 * construction. Kind 0 pushes a HudUiModel into the telemetry panel. Kind 1 unpacks a toolbar
 * model plus the aspect-lock and VR flags into the menu panel. Kind 2 applies a new endpoint to
 * reboundHost and the web panel, and any other kind hands an OSD snapshot to a renderer. target is
 * an OverlayScreen for kinds 0 to 2 and an OsdSurfaceRenderer otherwise, and a mismatched value or
 * target fails with ClassCastException. Each emit returns Unit at once without suspending.
 */
package app.dvr2;

import android.widget.TextView;

import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.LinkTelemetry;
import com.selrovex.gcs.core.contract.OsdFrameSnapshot;
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;
import com.selrovex.gcs.core.contract.VideoStreamState;

import app.osd.OsdSurfaceRenderer;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowCollector;

public final class HudCollector implements FlowCollector {

    public final int kind;
    public final Object target;

    public HudCollector(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        switch (this.kind) {
            case 0: {
                HudUiModel ui = (HudUiModel) value;
                StatusOverlayView panel = ((OverlayScreen) this.target).telemetryPanel;
                // When the panel is null the value is dropped, not queued; only later emissions
                // reach a panel that is set afterwards.
                if (panel != null) {
                    LinkTelemetry telemetry = ui.telemetry;
                    VideoStreamState videoState = ui.videoState;
                    DvrState dvrState = ui.dvrState;
                    panel.update(telemetry, ui.endpoint, videoState, dvrState);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Triple triple = (Triple) value;
                ToolbarUiModel ui = (ToolbarUiModel) triple.getFirst();
                boolean aspectLocked = ((Boolean) triple.getSecond()).booleanValue();
                boolean vrEnabled = ((Boolean) triple.getThird()).booleanValue();
                MenuOverlayView panel = ((OverlayScreen) this.target).menuPanel;
                if (panel != null) {
                    panel.bindState(ui.telemetry, ui.dvrState, ui.showingSecondary, ui.osdActive,
                            aspectLocked, vrEnabled);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                ResolvedGsEndpoint endpoint = (ResolvedGsEndpoint) value;
                OverlayScreen controller = (OverlayScreen) this.target;
                // reboundHost survives only while it equals the new host; any other host clears it.
                if (!Intrinsics.areEqual(controller.reboundHost, endpoint.getGsHost())) {
                    controller.reboundHost = null;
                }
                WebViewPanel panel = controller.webPanel;
                if (panel != null) {
                    // hostChanged compares against the endpoint the panel held before the
                    // assignment below, so it must be computed first. For example, the same host
                    // with the port going from 80 to 8080 still counts as a change.
                    boolean hostChanged = !Intrinsics.areEqual(endpoint.getGsHost(), panel.endpoint.getGsHost())
                            || endpoint.getHttpPort() != panel.endpoint.getHttpPort();
                    panel.endpoint = endpoint;
                    TextView textView = panel.versionText;
                    if (textView != null) {
                        // The label is refreshed on every emission once the endpoint has been
                        // replaced, even when the address is unchanged.
                        textView.setText(panel.buildBaseUrl());
                    }
                    // Reload only if the panel is shown and the address changed
                    if (hostChanged && panel.visible) {
                        panel.reload();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                OsdFrameSnapshot snapshot = (OsdFrameSnapshot) value;
                ((OsdSurfaceRenderer) this.target).snapshot = snapshot;
                ((OsdSurfaceRenderer) this.target).requestRedraw();
                return Unit.INSTANCE;
            }
        }
    }
}
