package app.osd;

import android.graphics.Bitmap;

public final class DecodedFrame {
    public final Bitmap bitmap;
    public final int pixelStride;
    public final OsdTable table;

    public DecodedFrame(OsdTable osdTable, Bitmap bitmap) {
        this.table = osdTable;
        this.bitmap = bitmap;
        // The stride is fixed at 16, independent of the table or the bitmap size.
        this.pixelStride = 16;
    }
}
