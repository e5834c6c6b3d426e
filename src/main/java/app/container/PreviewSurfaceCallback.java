/*
 * Ties surface lifecycles to the services. When the main video surface is created, primary
 * decoding starts on a chosen UDP port, and when that surface is destroyed, decoding stops. The
 * OSD surface is attached to the OSD renderer on creation and detached on destruction. Each
 * callback reads the activity's container at call time, so the container must be set before any
 * surface is created.
 */
package app.container;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.dvr2.OverlayScreen;

import com.selrovex.gcs.MainActivity;
import com.selrovex.gcs.core.contract.LinkTelemetry;

import kotlin.jvm.internal.Intrinsics;

/**
 * Surface lifecycle callback of the main activity: variant 0 drives the primary
 * video stream, any other variant attaches and detaches the OSD overlay.
 */
public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    public final int variant;

    public final MainActivity activity;

    public PreviewSurfaceCallback(MainActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Size and format changes need no action in either variant; only the holder's null check
        // runs.
        switch (variant) {
            case 0:
                Intrinsics.checkNotNullParameter(holder, "holder");
                break;
            default:
                Intrinsics.checkNotNullParameter(holder, "holder");
                break;
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        switch (variant) {
            case 0:
                Intrinsics.checkNotNullParameter(holder, "holder");
                MainActivity mainActivity = this.activity;
                OverlayScreen overlayScreen = mainActivity.overlayController;
                // When the activity has an overlay controller, the controller picks the port and
                // surface and the stream starts through the controller's videoPipeline, skipping
                // the telemetry and config lookup below.
                if (overlayScreen != null) {
                    // The port depends on the controller's secondary-stream flag, which is read
                    // once here.
                    int overlayPort = overlayScreen.selectVideoPort(overlayScreen.useSecondaryStream.getValue());
                    SurfaceView overlaySurface = overlayScreen.primarySurface;
                    overlayScreen.videoPipeline.startPrimary(overlayPort, overlaySurface, null);
                } else {
                    AppContainer telemetryContainer = mainActivity.appContainer;
                    if (telemetryContainer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("container");
                        throw null;
                    }
                    // Telemetry is a snapshot taken when the surface is created; a later port
                    // change in telemetry does not restart the stream from here.
                    LinkTelemetry telemetry = telemetryContainer.controlRepository.getTelemetry().getValue();
                    AppContainer appContainer = mainActivity.appContainer;
                    if (appContainer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("container");
                        throw null;
                    }
                    int primaryVideoPort = telemetry.getPrimaryVideoPort();
                    // Non-positive ports from telemetry fall back to the configured default
                    Integer telemetryPort = primaryVideoPort;
                    // For example, a telemetry port of 0 or -1 becomes null, so the configured
                    // default primary UDP port is used, while 5600 is kept as is.
                    if (primaryVideoPort <= 0) {
                        telemetryPort = null;
                    }
                    int port;
                    if (telemetryPort != null) {
                        port = telemetryPort;
                    } else {
                        AppContainer configContainer = mainActivity.appContainer;
                        if (configContainer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("container");
                            throw null;
                        }
                        port = configContainer.endpointConfig.getDefaultPrimaryUdpPort();
                    }
                    // The activity must initialise primaryVideoSurface before this callback runs,
                    // or startPrimary is never reached.
                    SurfaceView primarySurface = mainActivity.primaryVideoSurface;
                    if (primarySurface == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("primaryVideoSurface");
                        throw null;
                    }
                    appContainer.videoPipeline.startPrimary(port, primarySurface, null);
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(holder, "holder");
                // The OSD branch fails fast if either the container or osdOverlaySurface has not
                // been set.
                AppContainer appContainer = this.activity.appContainer;
                if (appContainer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("container");
                    throw null;
                }
                SurfaceView surfaceView = this.activity.osdOverlaySurface;
                if (surfaceView != null) {
                    // The renderer is given the activity's overlay SurfaceView, not the holder
                    // passed to the callback.
                    appContainer.osdSurfaceController.attachSurface(surfaceView);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("osdOverlaySurface");
                    throw null;
                }
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        switch (variant) {
            case 0:
                Intrinsics.checkNotNullParameter(holder, "holder");
                AppContainer appContainer = this.activity.appContainer;
                if (appContainer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("container");
                    throw null;
                }
                // Stopping always goes through the container's pipeline, even when the stream was
                // started through the overlay controller's pipeline.
                appContainer.videoPipeline.stopPrimary();
                break;
            default:
                Intrinsics.checkNotNullParameter(holder, "holder");
                AppContainer osdContainer = this.activity.appContainer;
                if (osdContainer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("container");
                    throw null;
                }
                // This call pairs with attachSurface in surfaceCreated, and it runs while the
                // surface is still valid, because surfaceDestroyed is called before the surface is
                // released.
                osdContainer.osdSurfaceController.detachSurface();
                return;
        }
    }
}
