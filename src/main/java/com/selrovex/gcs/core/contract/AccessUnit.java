/*
 * Holds one encoded video frame as Annex B bytes, together with its two timestamps, key-frame and
 * corruption flags, optional codec config arrays and dimensions. Only codec and annexBData are
 * null-checked; the config arrays may be null. The second constructor takes a bitmask so callers
 * can leave out the trailing optional arguments.
 */
package com.selrovex.gcs.core.contract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AccessUnit {
    private final VideoCodecType codec;
    private final byte[] annexBData;
    /**
     * Stored apart from the array and never checked against annexBData.length.
     */
    private final int length;
    private final long rtpTimestamp;
    private final long captureTimeUs;
    private final boolean isKeyFrame;
    private final boolean isCorrupted;
    /**
     * Either config array may be null, and neither is checked against codec.
     */
    private final byte[] vpsSpsPpsCsd0;
    private final byte[] ppsCsd1;
    private final int width;
    private final int height;

    public AccessUnit(VideoCodecType codec, byte[] annexBData, int length, long rtpTimestamp,
                      long captureTimeUs, boolean isKeyFrame, boolean isCorrupted,
                      byte[] vpsSpsPpsCsd0, byte[] ppsCsd1, int width, int height) {
        Intrinsics.checkNotNullParameter(codec, "codec");
        Intrinsics.checkNotNullParameter(annexBData, "annexBData");
        this.codec = codec;
        this.annexBData = annexBData;
        this.length = length;
        this.rtpTimestamp = rtpTimestamp;
        this.captureTimeUs = captureTimeUs;
        this.isKeyFrame = isKeyFrame;
        this.isCorrupted = isCorrupted;
        this.vpsSpsPpsCsd0 = vpsSpsPpsCsd0;
        this.ppsCsd1 = ppsCsd1;
        this.width = width;
        this.height = height;
    }

    // Default-argument constructor: set bits in mask replace the trailing parameters with null / 0.
    public AccessUnit(VideoCodecType codec, byte[] annexBData, int length, long rtpTimestamp,
                      long captureTimeUs, boolean isKeyFrame, boolean isCorrupted,
                      byte[] vpsSpsPpsCsd0, byte[] ppsCsd1, int width, int height,
                      int mask, DefaultConstructorMarker marker) {
        // Example: mask 0x600 keeps both config arrays but sets width and height to 0, while mask
        // 0x780 clears all four. Bits below 0x80 have no effect because the first seven arguments
        // always pass through unchanged.
        this(codec, annexBData, length, rtpTimestamp, captureTimeUs, isKeyFrame, isCorrupted,
                (mask & 0x80) != 0 ? null : vpsSpsPpsCsd0,
                (mask & 0x100) != 0 ? null : ppsCsd1,
                (mask & 0x200) != 0 ? 0 : width,
                (mask & 0x400) != 0 ? 0 : height);
    }

    /**
     * The array getters return the stored arrays themselves, not copies, so a caller that writes
     * to them changes this frame's bytes.
     */
    public final byte[] getAnnexBData() { return annexBData; }
    public final long getCaptureTimeUs() { return captureTimeUs; }
    public final VideoCodecType getCodec() { return codec; }
    public final int getHeight() { return height; }
    public final int getLength() { return length; }
    public final byte[] getPpsCsd1() { return ppsCsd1; }
    public final long getRtpTimestamp() { return rtpTimestamp; }
    public final byte[] getVpsSpsPpsCsd0() { return vpsSpsPpsCsd0; }
    public final int getWidth() { return width; }
    public final boolean isCorrupted() { return isCorrupted; }
    public final boolean isKeyFrame() { return isKeyFrame; }
}
