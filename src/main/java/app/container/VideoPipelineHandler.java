package app.container;

import android.util.Log;

import app.video.decode.PixelCopyVideoPipeline;
import app.video.decode.VideoStreamSession;

import com.selrovex.gcs.core.contract.AccessUnit;
import com.selrovex.gcs.core.contract.DvrController;
import com.selrovex.gcs.core.contract.VideoStreamState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import app.panel.PanelEndAction;

import kotlin.text.StringsKt;


/**
 * One class stands in for several function references. The variant picks the behaviour, and
 * receiver must be of the matching type.
 */
public final class VideoPipelineHandler extends FunctionReferenceImpl implements Function1 {
    public final int variant;

    /**
     * i3 selects the variant. The other arguments go unchanged to the base reference.
     */
    public VideoPipelineHandler(int i, Object obj, Class cls, String str, String str2, int i2, int i3) {
        super(i, obj, cls, str, str2, i2);
        this.variant = i3;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.variant) {
            case 0:
                AccessUnit p02 = (AccessUnit) p0;
                Intrinsics.checkNotNullParameter(p02, "p0");
                ((DvrController) this.receiver).onAccessUnit(p02);
                return Unit.INSTANCE;
            case 1:
                AccessUnit p03 = (AccessUnit) p0;
                Intrinsics.checkNotNullParameter(p03, "p0");
                VideoStreamSession videoStreamSession = (VideoStreamSession) this.receiver;
                // Access units arriving after the session is closed are dropped.
                if (videoStreamSession.closed.get()) {
                    return Unit.INSTANCE;
                }
                if (videoStreamSession.isPrimary) {
                    PixelCopyVideoPipeline pixelCopyVideoPipeline = videoStreamSession.pipeline;
                    // The raw tap sees primary units only. Its exceptions are logged and
                    // swallowed, so decoding still runs.
                    Function1 obj = pixelCopyVideoPipeline.rawAccessUnitTap;
                    if (obj != null) {
                        try {
                            obj.invoke(p03);
                        } catch (Throwable th) {
                            Log.w("ArgusVideoPipeline", "Raw AccessUnit tap threw exception", th);
                        }
                    }
                }
                try {
                    // The decoder starts once, on the first unit for which decode returns true.
                    // The flag is set before startDecoder, so a throwing start is not retried.
                    if (videoStreamSession.decoder.decodeAccessUnit(p03) && !videoStreamSession.decoderStarted) {
                        videoStreamSession.decoderStarted = true;
                        videoStreamSession.startDecoder(true);
                    }
                } catch (Throwable th2) {
                    // On the primary, a failure becomes an Error state. The exception class name
                    // stands in for a null message.
                    if (videoStreamSession.isPrimary) {
                        Log.e("ArgusVideoPipeline", "Primary MediaCodec initialization failed", th2);
                        String message = th2.getMessage();
                        videoStreamSession.setState(new VideoStreamState.Error("Decoder init failed: "
                                .concat(message == null ? th2.getClass().getSimpleName() : message)));
                    } else {
                        PixelCopyVideoPipeline pixelCopyVideoPipeline2 = videoStreamSession.pipeline;
                        pixelCopyVideoPipeline2.getClass();
                        Log.w("ArgusVideoPipeline", "Secondary PiP hardware decoder failed (likely instance limit), auto-downgrading to single channel", th2);
                        // Cleared only if this session is still the secondary, so a newer session
                        // installed meanwhile is kept.
                        synchronized (pixelCopyVideoPipeline2.stateLock) {
                            if (pixelCopyVideoPipeline2.secondaryPipe == videoStreamSession) {
                                pixelCopyVideoPipeline2.secondaryPipe = null;
                            }
                        }
                        String name = Thread.currentThread().getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        // On a receiver thread the downgrade runs on its own thread
                        if (StringsKt.startsWith(name, "ArgusUdpRtp-", false)) {
                            Thread thread = new Thread(new PanelEndAction(videoStreamSession, 3, pixelCopyVideoPipeline2), "ArgusPipDowngrade");
                            thread.setDaemon(true);
                            thread.start();
                        } else {
                            // Off the receiver threads, the session is stopped inline and the
                            // secondary state is reset to Idle.
                            videoStreamSession.stop();
                            pixelCopyVideoPipeline2.secondaryStateFlow.setValue(VideoStreamState.Idle.INSTANCE);
                        }
                    }
                }
                return Unit.INSTANCE;
            case 2:
                Throwable p04 = (Throwable) p0;
                Intrinsics.checkNotNullParameter(p04, "p0");
                VideoStreamSession videoStreamSession2 = (VideoStreamSession) this.receiver;
                // Receiver errors after close are ignored. Otherwise the message names the port,
                // for example "UDP port 5000 error: timeout".
                if (videoStreamSession2.closed.get()) {
                    return Unit.INSTANCE;
                }
                int i = videoStreamSession2.port;
                Log.e("ArgusVideoPipeline", "UDP receiver error on port " + i, p04);
                String message = p04.getMessage();
                videoStreamSession2.setState(new VideoStreamState.Error("UDP port " + i + " error: "
                        + (message == null ? p04.getClass().getSimpleName() : message)));
                return Unit.INSTANCE;
            default:
                // Any other variant forwards the Throwable to an ErrorCallback receiver.
                Throwable p05 = (Throwable) p0;
                ((Function1) this.receiver).invoke(p05);
                return Unit.INSTANCE;
        }
    }
}
