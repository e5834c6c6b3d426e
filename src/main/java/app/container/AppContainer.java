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

/**
 * Application-wide objects, each built once from the application context.
 */
public final class AppContainer {
    public final ArgusEndpointConfig endpointConfig;

    public final NetworkGsMonitor store;

    public final PixelCopyVideoPipeline controller;

    public final DvrRecorder pipelineStore;

    public final MspMavlinkSniffer sniffer;

    public final OsdSurfaceRenderer osdSurfaceController;

    public final GsControlRepository udpStreamHolder;

    public AppContainer(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final Context appContext = context.getApplicationContext();
        // Must be built before udpStreamHolder, which reads its takeover OSD default.
        this.endpointConfig = new ArgusEndpointConfig();
        Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
        this.store = new NetworkGsMonitor(appContext);
        this.controller = new PixelCopyVideoPipeline(appContext);
        this.pipelineStore = new DvrRecorder(appContext);
        this.sniffer = new MspMavlinkSniffer();
        this.osdSurfaceController = new OsdSurfaceRenderer(appContext);
        // Depends on endpointConfig, so this line must stay after it.
        this.udpStreamHolder = new GsControlRepository(endpointConfig.getAppTakeoverOsdDefault());
    }
}
