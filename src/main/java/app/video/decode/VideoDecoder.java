/*
 * Drives one Android MediaCodec that decodes AccessUnits straight onto a Surface. decodeAccessUnit
 * rebuilds the codec when the codec type, size or parameter sets change, but only from a keyframe
 * carrying parameter sets. configure tries three DecoderTier format variants in turn, and
 * createCodec ranks the installed decoders. Input is queued without blocking, and drainOutput
 * renders every ready output buffer. reset releases the codec and clears the configured state, so
 * the next keyframe rebuilds it; setSurface and runtime errors both rely on this. The
 * dropped-input and rendered-frame counters and the output size are atomic or volatile fields.
 */
package app.video.decode;

import kotlin.NoWhenBranchMatchedException;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.selrovex.gcs.core.contract.AccessUnit;
import com.selrovex.gcs.core.contract.VideoCodecType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class VideoDecoder {

    /**
     * Used only as the log tag.
     */
    public final String tag;
    /**
     * Guards the codec and configuration fields. setSurface and decodeAccessUnit hold it, while
     * reset and configure take no lock and are called here from inside it.
     */
    public final Object lock = new Object();
    /**
     * Counts units that got no input buffer or did not fit in one.
     */
    public final AtomicLong droppedInputCount = new AtomicLong(0);
    public final AtomicLong renderedFrameCount = new AtomicLong(0);
    /**
     * Reused by every dequeueOutputBuffer call, so it is meaningful only under lock.
     */
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Null when no decoder is configured; only a successful configure sets it.
     */
    public MediaCodec mediaCodec;
    public volatile VideoCodecType codecType;
    public volatile int width;
    public volatile int height;
    /** Size last reported by the output format; width and height stay the configured size. */
    public volatile int outputWidth;
    public volatile int outputHeight;
    /**
     * Copies of the parameter sets used to configure, compared against each keyframe's sets to
     * detect a format change.
     */
    public byte[] vpsSpsPpsCsd0;
    public byte[] ppsCsd1;
    public Surface surface;

    public VideoDecoder(String tag) {
        this.tag = tag;
    }

    /**
     * Re-setting the same valid surface does nothing. A null or invalid surface tears the codec
     * down, and decodeAccessUnit refuses input until a valid one arrives. Otherwise the output is
     * switched in place, with reset as the fallback.
     */
    public final void setSurface(Surface newSurface) {
        synchronized (lock) {
            if (newSurface == surface && newSurface != null && newSurface.isValid()) {
                return;
            }
            surface = newSurface;
            MediaCodec codec = mediaCodec;
            if (codec == null) {
                return;
            }
            if (newSurface == null || !newSurface.isValid()) {
                reset();
                return;
            }
            try {
                codec.setOutputSurface(newSurface);
            } catch (Throwable error) {
                Log.w(tag, "setOutputSurface failed, will rebuild decoder on next keyframe", error);
                reset();
            }
        }
    }

    /**
     * Fields are cleared before stop and release, so errors from either still leave the decoder
     * unconfigured; those errors are ignored.
     */
    public final void reset() {
        MediaCodec codec = mediaCodec;
        mediaCodec = null;
        codecType = null;
        width = 0;
        height = 0;
        vpsSpsPpsCsd0 = null;
        ppsCsd1 = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Throwable ignored) {
            }
            try {
                codec.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true only when the unit was queued to the codec.
     */
    public final boolean decodeAccessUnit(AccessUnit unit) {
        synchronized (lock) {
            if (unit.isCorrupted() || unit.getLength() <= 0) {
                return false;
            }
            Surface currentSurface = surface;
            if (currentSurface == null || !currentSurface.isValid()) {
                return false;
            }
            // Missing dimensions default to 1280x720, so such a unit is compared against the
            // configured size as 1280x720.
            int targetWidth = unit.getWidth() > 0 ? unit.getWidth() : 1280;
            int targetHeight = unit.getHeight() > 0 ? unit.getHeight() : 720;
            // Only a keyframe with full configuration can signal a format change; Arrays.equals
            // treats two nulls as equal.
            boolean formatChanged = unit.isKeyFrame()
                    && hasCodecConfig(unit)
                    && (!Arrays.equals(vpsSpsPpsCsd0, unit.getVpsSpsPpsCsd0())
                    || !Arrays.equals(ppsCsd1, unit.getPpsCsd1()));
            // A unit whose size differs from the configured one rebuilds the decoder at the next
            // keyframe.
            boolean needsRebuild = mediaCodec == null
                    || codecType != unit.getCodec()
                    || width != targetWidth
                    || height != targetHeight
                    || formatChanged;
            if (needsRebuild) {
                // A decoder can only be (re)built from a keyframe carrying its parameter sets
                if (!unit.isKeyFrame() || !hasCodecConfig(unit)) {
                    return false;
                }
                // configure is outside the try block, so if every tier fails its exception reaches
                // the caller and the decoder is left reset.
                configure(unit, targetWidth, targetHeight, currentSurface);
            }
            MediaCodec decoder = mediaCodec;
            if (decoder == null) {
                return false;
            }
            try {
                // Draining first frees output buffers, so an input buffer is more likely to be
                // available.
                drainOutput(decoder);
                // A timeout of 0 means the call never blocks; a negative index means no buffer is
                // free.
                int inputIndex = decoder.dequeueInputBuffer(0);
                if (inputIndex < 0) {
                    if (!unit.isKeyFrame()) {
                        droppedInputCount.incrementAndGet();
                        drainOutput(decoder);
                        return false;
                    }
                    // Keyframes get a second chance after freeing output buffers
                    drainOutput(decoder);
                    inputIndex = decoder.dequeueInputBuffer(0);
                    if (inputIndex < 0) {
                        droppedInputCount.incrementAndGet();
                        return false;
                    }
                }
                ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                // An empty buffer is queued to hand the index back to the codec.
                if (inputBuffer == null) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                    return false;
                }
                // An oversized unit is dropped and the index is returned empty.
                if (inputBuffer.capacity() < unit.getLength()) {
                    Log.w(tag, "AU size " + unit.getLength() + " exceeds codec input buffer capacity "
                            + inputBuffer.capacity());
                    droppedInputCount.incrementAndGet();
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                    return false;
                }
                inputBuffer.clear();
                inputBuffer.put(unit.getAnnexBData(), 0, unit.getLength());
                // Uses the capture time when known, otherwise the current monotonic time in
                // microseconds.
                long presentationTimeUs = unit.getCaptureTimeUs() > 0
                        ? unit.getCaptureTimeUs()
                        : System.nanoTime() / 1_000L;
                int flags = unit.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // Draining again renders the new frame now rather than on the next call.
                decoder.queueInputBuffer(inputIndex, 0, unit.getLength(), presentationTimeUs, flags);
                drainOutput(decoder);
                return true;
            } catch (Throwable error) {
                Log.w(tag, "MediaCodec runtime error, resetting decoder for recovery", error);
                reset();
                return false;
            }
        }
    }

    /**
     * Resets first, then creates a fresh codec for each tier. On success it stores the type, size
     * and copies of the parameter sets, so later changes to the unit's arrays do not affect the
     * comparison.
     */
    public final void configure(AccessUnit frame, int targetWidth, int targetHeight, Surface targetSurface) {
        reset();
        Throwable lastError = null;
        // Try the most aggressive low-latency configuration first, then fall back
        for (DecoderTier tier : Arrays.asList(
                DecoderTier.FULL_LOW_LATENCY_WITH_VENDOR,
                DecoderTier.STANDARD_LOW_LATENCY,
                DecoderTier.MINIMAL_FALLBACK)) {
            MediaCodec decoder = null;
            try {
                decoder = createCodec(frame.getCodec().getMime());
                MediaFormat format = createFormat(frame, targetWidth, targetHeight, tier);
                decoder.configure(format, targetSurface, null, 0);
                decoder.start();
                mediaCodec = decoder;
                codecType = frame.getCodec();
                width = targetWidth;
                height = targetHeight;
                byte[] parameterSets = frame.getVpsSpsPpsCsd0();
                vpsSpsPpsCsd0 = parameterSets != null ? Arrays.copyOf(parameterSets, parameterSets.length) : null;
                byte[] pictureParams = frame.getPpsCsd1();
                ppsCsd1 = pictureParams != null ? Arrays.copyOf(pictureParams, pictureParams.length) : null;
                return;
            } catch (Throwable creationError) {
                lastError = creationError;
                String mime = frame.getCodec().getMime();
                Log.w(tag, "MediaCodec configure/start failed at tier=" + tier
                        + " for " + mime + " " + targetWidth + "x" + targetHeight, creationError);
                // A codec that failed to configure is released before the next tier is tried.
                if (decoder != null) {
                    try {
                        decoder.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // Rethrows the last tier's error unchanged, whether it is checked or not.
        if (lastError != null) throw sneakyThrow(lastError);
        throw new IllegalStateException("Failed to configure MediaCodec for " + frame.getCodec().getMime());
    }

    /**
     * The parameter-set arrays are wrapped, not copied. MINIMAL_FALLBACK keeps only them; the
     * other tiers add low latency (API 30 and up), realtime priority and maximum operating rate.
     * Only the first tier adds vendor keys, so a codec that rejects them is retried without.
     */
    public static MediaFormat createFormat(AccessUnit frame, int targetWidth,
                                           int targetHeight, DecoderTier tier) {
        MediaFormat format = MediaFormat.createVideoFormat(frame.getCodec().getMime(), targetWidth, targetHeight);
        byte[] parameterSets = frame.getVpsSpsPpsCsd0();
        if (parameterSets != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(parameterSets));
        }
        byte[] pictureParams = frame.getPpsCsd1();
        if (pictureParams != null) {
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pictureParams));
        }
        if (tier == DecoderTier.MINIMAL_FALLBACK) {
            return format;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        format.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
        if (tier == DecoderTier.FULL_LOW_LATENCY_WITH_VENDOR) {
            format.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
            format.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
            format.setInteger("vendor.mtk.ext.vdec.low-latency.enable", 1);
            format.setInteger("vdec-lowlatency", 1);
            format.setInteger("vendor.hisi.extra.lowdelay", 1);
            format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
        }
        return format;
    }

    /**
     * Scores each decoder for the MIME type: hardware +100 or software -100, +50 for the
     * low-latency feature on API 30 and up, and -200 for a ".secure" name. The first highest score
     * wins; a plain hardware decoder (100) beats a low-latency software one (-50).
     */
    public final MediaCodec createCodec(String mimeType) {
        String bestName = null;
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            int bestScore = Integer.MIN_VALUE;
            String best = null;
            // Prefer hardware, low-latency capable, non-secure decoders
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    boolean matches = type == null ? mimeType == null : type.equalsIgnoreCase(mimeType);
                    if (!matches) continue;
                    int score = isHardwareDecoder(info) ? 100 : -100;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        MediaCodecInfo.CodecCapabilities caps;
                        try {
                            caps = info.getCapabilitiesForType(mimeType);
                        } catch (Throwable ignored) {
                            caps = null;
                        }
                        if (caps != null && caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                            score += 50;
                        }
                    }
                    if (info.getName().toLowerCase(Locale.ROOT).endsWith(".secure")) {
                        score -= 200;
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        best = info.getName();
                    }
                    // Each codec is scored at most once, on its first matching type.
                    break;
                }
            }
            bestName = best;
        } catch (Throwable ignored) {
        }
        // Any failure in listing or by name falls back to the platform's default decoder for the
        // type.
        if (bestName != null) {
            try {
                return MediaCodec.createByCodecName(bestName);
            } catch (Throwable nameFailure) {
                Log.w(tag, "createByCodecName(" + bestName + ") failed, falling back to createDecoderByType", nameFailure);
            }
        }
        try {
            return MediaCodec.createDecoderByType(mimeType);
        } catch (IOException error) {
            // The IOException is rethrown without being declared.
            throw sneakyThrow(error);
        }
    }

    /**
     * Both codecs need a non-empty csd-0; H.264 also needs a non-empty csd-1.
     */
    public static boolean hasCodecConfig(AccessUnit frame) {
        byte[] csd0 = frame.getVpsSpsPpsCsd0();
        if (csd0 == null || csd0.length == 0) return false;
        switch (frame.getCodec()) {
            case H265: return true;
            case H264:
                byte[] csd1 = frame.getPpsCsd1();
                return csd1 != null && csd1.length != 0;
            default: throw new NoWhenBranchMatchedException();
        }
    }

    public static boolean isHardwareDecoder(MediaCodecInfo info) {
        // From API 29 the platform flags decide; before that, names of known software codecs are
        // excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated() && !info.isSoftwareOnly();
        }
        String name = info.getName().toLowerCase(Locale.ROOT);
        return !name.startsWith("omx.google.")
                && !name.startsWith("c2.android.")
                && !name.contains(".sw.");
    }

    /**
     * Renders and counts every ready output buffer, records the size on a format change and keeps
     * looping. Any other negative index ends the loop.
     */
    public final void drainOutput(MediaCodec codec) {
        while (true) {
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputIndex >= 0) {
                codec.releaseOutputBuffer(outputIndex, true);
                renderedFrameCount.incrementAndGet();
                continue;
            }
            if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return;
            }
            MediaFormat outputFormat = codec.getOutputFormat();
            int w = outputFormat.containsKey(MediaFormat.KEY_WIDTH)
                    ? outputFormat.getInteger(MediaFormat.KEY_WIDTH) : 0;
            int h = outputFormat.containsKey(MediaFormat.KEY_HEIGHT)
                    ? outputFormat.getInteger(MediaFormat.KEY_HEIGHT) : 0;
            // The reported size is updated only when both dimensions are positive.
            if (w > 0 && h > 0) {
                outputWidth = w;
                outputHeight = h;
            }
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at call sites, so checked exceptions need no
        // declaration; the RuntimeException return type lets callers write "throw".
        throw (T) thrown;
    }
}
