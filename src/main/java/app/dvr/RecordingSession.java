/*
 * Holds the per-recording state: the output file, its muxer wrapper, codec, frame size and size
 * and duration limits. There are also counters for bytes, frames and the last write time that
 * start at zero, or -1 for the time.
 */
package app.dvr;

import com.selrovex.gcs.core.contract.VideoCodecType;

import java.io.File;

public final class RecordingSession {
    public long bytesWritten;
    public final File file;
    public long framesWritten;
    public final int height;
    public long lastWriteTimeMs;
    public final long maxBytes;
    public final long maxDurationMs;
    public final MuxerWrapper muxer;
    public final VideoCodecType codec;
    public final int width;

    public RecordingSession(File file, MuxerWrapper muxer, VideoCodecType codec, int width, int height, long maxBytes, long maxDurationMs) {
        this.file = file;
        this.muxer = muxer;
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.maxBytes = maxBytes;
        this.maxDurationMs = maxDurationMs;
        // -1 stands for "nothing written yet" until a write sets a real time.
        this.lastWriteTimeMs = -1L;
        this.bytesWritten = 0L;
        this.framesWritten = 0L;
    }
}
