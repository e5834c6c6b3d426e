/*
 * Pairs a MediaMuxer with the track index it writes to and a reusable BufferInfo, and shuts the
 * muxer down at most once.
 */
package app.dvr;

import android.media.MediaCodec;
import android.media.MediaMuxer;

public final class MuxerWrapper {
    public final MediaMuxer muxer;
    public boolean stopped;
    public final int trackIndex;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public MuxerWrapper(MediaMuxer muxer, int trackIndex) {
        this.muxer = muxer;
        this.trackIndex = trackIndex;
    }

    public final void stopAndRelease() {
        // The stopped flag makes repeated calls do nothing, so stop and release run once per
        // wrapper.
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        // Each step has its own try so a failing stop still lets release run, and neither error
        // reaches the caller.
        try {
            this.muxer.stop();
        } catch (Throwable t) {
            kotlin.ResultKt.createFailure(t);
        }
        try {
            this.muxer.release();
        } catch (Throwable t) {
            kotlin.ResultKt.createFailure(t);
        }
    }
}
