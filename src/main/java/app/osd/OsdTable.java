package app.osd;

import com.selrovex.gcs.core.contract.FcVariant;

public final class OsdTable {
    public final int width;
    public final int height;
    public final int levelCount;
    public final int[] offsets;
    public final int[][] variantLookup;
    public final byte[] pixelData;
    public final int byteCount;
    public final boolean inverted;

    public OsdTable(int i, int i2, int i3, int i4, int[] iArr, int[][] iArr2, int[] iArr3, byte[] bArr) {
        this.width = i;
        this.height = i2;
        this.levelCount = i3;
        this.offsets = iArr;
        this.variantLookup = iArr2;
        this.pixelData = bArr;
        // Two pixels per byte. For example, 12 by 18 pixels gives 108 bytes; an odd pixel count
        // drops the last half byte.
        this.byteCount = (i * i2) / 2;
        // Only bit 0 of the flags is used.
        this.inverted = (i4 & 1) != 0;
    }

    public final int lookup(FcVariant fcVariant, int i) {
        // The code is masked to 0..511, so 513 reads slot 1. A result outside 0..levelCount-1
        // becomes 0.
        int i2 = this.variantLookup[fcVariant.ordinal()][i & 511];
        return (i2 < 0 || i2 >= this.levelCount) ? 0 : i2;
    }
}
