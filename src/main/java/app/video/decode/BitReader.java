/*
 * bitPosition is the only state, and it counts bits from the start of data. readBit serves every
 * other read, so each read moves the position forward and cannot be undone.
 */
package app.video.decode;

/**
 * Reads bits most significant first from an RBSP buffer, with unsigned and signed Exp-Golomb codes.
 * Reading past the end throws.
 */
public final class BitReader {
    public final byte[] data;
    public int bitPosition;

    public BitReader(byte[] data) {
        this.data = data;
    }

    public final int readBit() {
        int byteIndex = bitPosition >>> 3;
        if (byteIndex >= data.length) {
            throw new IllegalStateException("BitReader overrun at bit " + bitPosition);
        }
        // For example, bitPosition 10 reads byte 1, shifted right by 5: its third-highest bit.
        int bit = (data[byteIndex] >>> (7 - (bitPosition & 7))) & 1;
        bitPosition++;
        return bit;
    }

    public final int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // count 0 returns 0 without reading; readUe depends on this for the one-bit code "1",
            // which decodes to 0.
            value = value << 1 | readBit();
        }
        return value;
    }

    public final void skipBits(int count) {
        // The sum is computed in long so that a large count cannot wrap past the length check.
        if (bitPosition + (long) count > (long) data.length * 8) {
            throw new IllegalStateException("BitReader overrun skipping " + count + " bits");
        }
        bitPosition += count;
    }

    // ue(v): leading zeros n, then n more bits; value = 2^n - 1 + bits.
    public final int readUe() {
        int leadingZeros = 0;
        while (readBit() == 0) {
            leadingZeros++;
            if (leadingZeros > 31) {
                throw new IllegalStateException("Exp-Golomb code too long");
            }
        }
        // For example, bits 00101 give two leading zeros and then readBits(2) = 1, so 2^2 - 1 + 1
        // = 4.
        return (int) ((1L << leadingZeros) - 1 + readBits(leadingZeros));
    }

    // se(v): ue values 1, 2, 3, 4 map to 1, -1, 2, -2.
    public final int readSe() {
        int codeNum = readUe();
        // For example, codeNum 4 is even and gives -2, and codeNum 3 is odd and gives 2.
        return (codeNum & 1) != 0 ? (codeNum + 1) / 2 : -(codeNum / 2);
    }
}
