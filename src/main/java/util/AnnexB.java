/*
 * Builds an Annex B stream from separate NAL units and strips emulation-prevention bytes from RBSP
 * data.
 */
package util;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers for Annex B / RBSP byte handling.
 */
public final class AnnexB {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private AnnexB() {
    }

    /** Joins the arrays, each after a 00 00 00 01 start code; null arrays are skipped. */
    public static byte[] withStartCodes(byte[][] units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            // A null unit adds neither bytes nor a start code.
            if (unit == null) continue;
            out.write(START_CODE, 0, START_CODE.length);
            out.write(unit, 0, unit.length);
        }
        return out.toByteArray();
    }

    /** Copies b[from, to) without the emulation-prevention 0x03 that follows 00 00. */
    public static byte[] unescapeRbsp(byte[] b, int from, int to) {
        // A reversed range gives capacity 0 and an empty result.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(to - from, 0));
        int zeros = 0;
        for (int i = from; i < to; i++) {
            int value = b[i] & 0xFF;
            // Example: 00 00 03 01 becomes 00 00 01. The count resets after a drop, so in 00 00 03
            // 03 the second 03 is kept.
            if (zeros >= 2 && value == 0x03) {
                zeros = 0;
                continue;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }
}
