package app.dvr;

import com.selrovex.gcs.core.contract.VideoCodecType;

import java.io.File;

/**
 * State for one output file. Counters start at zero, and lastWriteTimeMs is -1 until the first
 * write.
 */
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

    public RecordingSession(File file, MuxerWrapper muxerWrapper, VideoCodecType videoCodecType, int i, int i2, long j, long j2) {
        this.file = file;
        this.muxer = muxerWrapper;
        this.codec = videoCodecType;
        this.width = i;
        this.height = i2;
        // maxBytes and maxDurationMs are the size and time caps for this file.
        this.maxBytes = j;
        this.maxDurationMs = j2;
        this.lastWriteTimeMs = -1L;
        this.bytesWritten = 0L;
        this.framesWritten = 0L;
    }
}
