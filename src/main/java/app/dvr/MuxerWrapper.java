package app.dvr;

import android.media.MediaCodec;
import android.media.MediaMuxer;

public final class MuxerWrapper {
    public final MediaMuxer muxer;
    public boolean stopped;
    public final int trackIndex;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public MuxerWrapper(MediaMuxer mediaMuxer, int i) {
        this.muxer = mediaMuxer;
        this.trackIndex = i;
    }

    /**
     * Safe to call twice. The flag is set before stop(), so a throwing stop is not retried, and
     * release() still runs.
     */
    public final void stopAndRelease() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        try {
            this.muxer.stop();
        } catch (Throwable th) {
            kotlin.ResultKt.createFailure(th);
        }
        try {
            this.muxer.release();
        } catch (Throwable th2) {
            kotlin.ResultKt.createFailure(th2);
        }
    }
}
