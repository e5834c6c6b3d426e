/*
 * A non-instantiable holder for a bounds check on RTP aggregation payloads before their NAL units
 * are split out.
 */
package rtp;

/**
 * Checks on RTP payloads carrying NAL units.
 */
public final class NalUnits {
    private NalUnits() {
    }

    /**
     * True when p[start, end) is a run of [16-bit size][NAL] entries, at least one, that ends
     * exactly at end. Each NAL must hold its header: 1 byte for H.264, 2 for H.265.
     */
    public static boolean isValidAggregationPacket(byte[] p, int start, int end, boolean isH265) {
        int minSize = isH265 ? 2 : 1;
        int offset = start;
        int entries = 0;
        while (offset + 2 <= end) {
            // The size is big-endian: bytes 0x00 0x05 give 5.
            int size = (p[offset] & 0xFF) << 8 | p[offset + 1] & 0xFF;
            offset += 2;
            if (size < minSize || offset + size > end) {
                return false;
            }
            offset += size;
            entries++;
        }
        // One byte left over after the last entry leaves offset short of end, so the payload is
        // rejected; an empty range has no entries and is rejected too.
        return entries > 0 && offset == end;
    }
}
