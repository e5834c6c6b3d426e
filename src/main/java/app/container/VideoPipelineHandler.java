/*
 * Function-reference class whose invoke routes by variant. Depending on the variant, it hands an
 * access unit to a DVR controller, passes one through a video stream session's tap and decoder,
 * reports a session's UDP receiver error, or forwards a Throwable to another function. The
 * receiver given at construction is cast to the type the variant expects, so pairing a variant
 * with the wrong receiver fails with ClassCastException on the first call.
 */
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


public final class VideoPipelineHandler extends FunctionReferenceImpl implements Function1 {
    public final int variant;

    /**
     * variant picks the behaviour. The other arguments go unchanged to the base reference.
     */
    public VideoPipelineHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, int variant) {
        super(arity, receiver, owner, name, signature, flags);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.variant) {
            case 0:
                AccessUnit unit = (AccessUnit) argument;
                Intrinsics.checkNotNullParameter(unit, "p0");
                ((DvrController) this.receiver).onAccessUnit(unit);
                return Unit.INSTANCE;
            case 1:
                AccessUnit accessUnit = (AccessUnit) argument;
                Intrinsics.checkNotNullParameter(accessUnit, "p0");
                VideoStreamSession videoStreamSession = (VideoStreamSession) this.receiver;
                // Units that arrive after the session is closed are dropped before any tap or
                // decoder work.
                if (videoStreamSession.closed.get()) {
                    return Unit.INSTANCE;
                }
                if (videoStreamSession.isPrimary) {
                    PixelCopyVideoPipeline pipeline = videoStreamSession.pipeline;
                    // Only the primary session feeds the raw tap, and a tap failure is only
                    // logged, so it cannot stop the unit from being decoded.
                    Function1 rawTap = pipeline.rawAccessUnitTap;
                    if (rawTap != null) {
                        try {
                            rawTap.invoke(accessUnit);
                        } catch (Throwable tapError) {
                            Log.w("ArgusVideoPipeline", "Raw AccessUnit tap threw exception", tapError);
                        }
                    }
                }
                try {
                    // startDecoder(true) runs at most once per session: the first time
                    // decodeAccessUnit returns true, decoderStarted is set, and later true results
                    // skip the call.
                    if (videoStreamSession.decoder.decodeAccessUnit(accessUnit) && !videoStreamSession.decoderStarted) {
                        videoStreamSession.decoderStarted = true;
                        videoStreamSession.startDecoder(true);
                    }
                } catch (Throwable decodeError) {
                    // A primary failure becomes an Error state carrying the exception message, or
                    // the exception's simple class name when the message is null.
                    if (videoStreamSession.isPrimary) {
                        Log.e("ArgusVideoPipeline", "Primary MediaCodec initialization failed", decodeError);
                        String message = decodeError.getMessage();
                        videoStreamSession.setState(new VideoStreamState.Error("Decoder init failed: "
                                .concat(message == null ? decodeError.getClass().getSimpleName() : message)));
                    } else {
                        PixelCopyVideoPipeline pipeline = videoStreamSession.pipeline;
                        pipeline.getClass();
                        Log.w("ArgusVideoPipeline", "Secondary PiP hardware decoder failed (likely instance limit), auto-downgrading to single channel", decodeError);
                        // The secondary slot is cleared under stateLock only if it still holds
                        // this session, so a different secondary session set in the meantime is
                        // kept.
                        synchronized (pipeline.stateLock) {
                            if (pipeline.secondaryPipe == videoStreamSession) {
                                pipeline.secondaryPipe = null;
                            }
                        }
                        String name = Thread.currentThread().getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        // On a receiver thread the downgrade runs on its own thread
                        if (StringsKt.startsWith(name, "ArgusUdpRtp-", false)) {
                            // The PanelEndAction runs on a daemon thread named ArgusPipDowngrade,
                            // so that thread does not keep the process alive. On any other thread,
                            // the session is stopped and the secondary state is set to Idle
                            // directly.
                            Thread thread = new Thread(new PanelEndAction(videoStreamSession, 3, pipeline), "ArgusPipDowngrade");
                            thread.setDaemon(true);
                            thread.start();
                        } else {
                            videoStreamSession.stop();
                            pipeline.secondaryStateFlow.setValue(VideoStreamState.Idle.INSTANCE);
                        }
                    }
                }
                return Unit.INSTANCE;
            case 2:
                Throwable receiverError = (Throwable) argument;
                Intrinsics.checkNotNullParameter(receiverError, "p0");
                VideoStreamSession failedSession = (VideoStreamSession) this.receiver;
                // Errors reported after the session is closed are ignored and leave its state
                // unchanged.
                if (failedSession.closed.get()) {
                    return Unit.INSTANCE;
                }
                int port = failedSession.port;
                Log.e("ArgusVideoPipeline", "UDP receiver error on port " + port, receiverError);
                String message = receiverError.getMessage();
                // For example, a failure on port 5600 with the message "Socket closed" gives the
                // state message "UDP port 5600 error: Socket closed".
                failedSession.setState(new VideoStreamState.Error("UDP port " + port + " error: "
                        + (message == null ? receiverError.getClass().getSimpleName() : message)));
                return Unit.INSTANCE;
            default:
                // Any other variant forwards the Throwable to a Function1 receiver.
                Throwable error = (Throwable) argument;
                ((Function1) this.receiver).invoke(error);
                return Unit.INSTANCE;
        }
    }
}
