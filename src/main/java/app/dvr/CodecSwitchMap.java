package app.dvr;

import com.selrovex.gcs.core.contract.VideoCodecType;

/**
 * Maps a codec ordinal to a switch case: H265 is 1, H264 is 2, anything else 0.
 */
public abstract class CodecSwitchMap {
    public static final int[] $SwitchMap$com$selrovex$gcs$core$contract$VideoCodecType;

    static {
        int[] iArr = new int[VideoCodecType.values().length];
        try {
            iArr[VideoCodecType.H265.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[VideoCodecType.H264.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $SwitchMap$com$selrovex$gcs$core$contract$VideoCodecType = iArr;
    }
}
