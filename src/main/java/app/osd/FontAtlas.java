/*
 * Pairs an OsdTable with the Bitmap it goes with, plus a fixed glyphsPerRow of 16 for readers of
 * this atlas.
 */
package app.osd;

import android.graphics.Bitmap;

public final class FontAtlas {
    public final Bitmap bitmap;
    public final int glyphsPerRow;
    public final OsdTable table;

    public FontAtlas(OsdTable osdTable, Bitmap bitmap) {
        this.table = osdTable;
        this.bitmap = bitmap;
        // The stride is fixed at 16, independent of the table or the bitmap size.
        this.glyphsPerRow = 16;
    }
}
