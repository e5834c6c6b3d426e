/*
 * Holds a glyph font: glyph size and count, a palette, per-variant code-to-glyph tables and the
 * packed pixel data, and maps a character code to a glyph index.
 */
package app.osd;

import com.selrovex.gcs.core.contract.FcVariant;
import com.selrovex.gcs.core.contract.OsdFontFormat;

public final class OsdTable {
    public final int width;
    public final int height;
    public final int glyphCount;
    public final int[] palette;
    public final int[][] variantLookup;
    public final byte[] pixelData;
    public final int bytesPerGlyph;
    public final boolean lowNibbleFirst;

    public OsdTable(int glyphWidth, int glyphHeight, int glyphCount, int flags, int[] palette, int[][] variantLookup, int[] nativeLookup, byte[] pixelData) {
        this.width = glyphWidth;
        this.height = glyphHeight;
        this.glyphCount = glyphCount;
        this.palette = palette;
        this.variantLookup = variantLookup;
        this.pixelData = pixelData;
        // Each pixel takes four bits, so two pixels share a byte: a 12 by 18 glyph uses 216 / 2 =
        // 108 bytes.
        this.bytesPerGlyph = (glyphWidth * glyphHeight) / 2;
        this.lowNibbleFirst = (flags & OsdFontFormat.FLAG_LOW_NIBBLE_FIRST) != 0;
    }

    public final int lookup(FcVariant fcVariant, int code) {
        // The code is masked to 0..511, so 513 reads slot 1. A result outside 0..glyphCount-1
        // becomes 0.
        int glyph = this.variantLookup[fcVariant.ordinal()][code & 511];
        return (glyph < 0 || glyph >= this.glyphCount) ? 0 : glyph;
    }
}
