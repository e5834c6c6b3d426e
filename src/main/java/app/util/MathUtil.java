package app.util;

import kotlin.ranges.RangesKt;

/** Clamping helpers of the OSD renderer. */
public final class MathUtil {
    private MathUtil() {}

    /** value limited to min..max. */
    public static int clampInt(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /** value limited to min..max. */
    public static float clampFloat(float value, float min, float max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
