/*
 * Maps each VideoCodecType ordinal to a fixed switch case: H265 to 1, H264 to 2, and every other
 * constant to 0.
 */
package app.dvr;

import com.selrovex.gcs.core.contract.VideoCodecType;

public abstract class CodecSwitchMap {
    public static final int[] CASE_BY_ORDINAL;

    static {
        int[] cases = new int[VideoCodecType.values().length];
        // A constant absent from the runtime enum throws NoSuchFieldError; catching it leaves that
        // slot at 0.
        try {
            cases[VideoCodecType.H265.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cases[VideoCodecType.H264.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        CASE_BY_ORDINAL = cases;
    }
}
