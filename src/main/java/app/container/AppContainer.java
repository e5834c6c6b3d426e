/*
 * Builds the app's long-lived services once, in the constructor, and exposes them as final fields
 * that activity code reaches through its container reference. Every service that takes a Context
 * is given the application context rather than the one passed in.
 */
package app.container;

import app.dvr.DvrRecorder;
import app.gcs.control.GsControlRepository;
import app.net.NetworkGsMonitor;
import app.osd.MspMavlinkSniffer;
import app.osd.OsdSurfaceRenderer;
import app.video.decode.PixelCopyVideoPipeline;

import android.content.Context;

import com.selrovex.gcs.core.contract.ArgusEndpointConfig;

import kotlin.jvm.internal.Intrinsics;

public final class AppContainer {
    public final ArgusEndpointConfig endpointConfig;

    public final NetworkGsMonitor networkMonitor;

    public final PixelCopyVideoPipeline videoPipeline;

    public final DvrRecorder dvrRecorder;

    public final MspMavlinkSniffer sniffer;

    public final OsdSurfaceRenderer osdSurfaceController;

    public final GsControlRepository controlRepository;

    public AppContainer(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The application context outlives any single activity, so services that hold it do not
        // keep the caller's context alive.
        final Context appContext = context.getApplicationContext();
        // Must be built before controlRepository, which reads its takeover OSD default.
        this.endpointConfig = new ArgusEndpointConfig();
        Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
        this.networkMonitor = new NetworkGsMonitor(appContext);
        this.videoPipeline = new PixelCopyVideoPipeline(appContext);
        this.dvrRecorder = new DvrRecorder(appContext);
        this.sniffer = new MspMavlinkSniffer();
        this.osdSurfaceController = new OsdSurfaceRenderer(appContext);
        // The repository receives only the takeover OSD default read here, not the config object
        // itself.
        this.controlRepository = new GsControlRepository(endpointConfig.getAppTakeoverOsdDefault());
    }
}
