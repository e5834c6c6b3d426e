/*
 * Fixed names, sizes, counts and a flag bit that describe the bundled font asset, kept as
 * constants on a class that has only its single INSTANCE.
 */
package com.selrovex.gcs.core.contract;

/**
 * Layout constants of the packed OSD font file.
 */
public final class OsdFontFormat {
    public static final String ASSET_NAME = "argus_osd_font.bin";

    public static final String MAGIC = "AFNT";
    public static final int VERSION = 1;
    public static final int HEADER_BYTES = 16;
    public static final int GLYPH_COUNT = 260;
    public static final int PALETTE_COUNT = 16;
    public static final int GLYPH_WIDTH = 24;
    public static final int GLYPH_HEIGHT = 36;
    /**
     * 432 equals 24 × 36 / 2, which is half a byte per pixel and enough for the 16 palette
     * indices; this matches the nibble-order flag below.
     */
    public static final int GLYPH_BYTES = 432;
    public static final int TOTAL_BYTES = 115984;
    public static final int FC_LUT_COUNT = 3;
    public static final int FC_LUT_ENTRIES = 512;
    public static final int ARDU_NATIVE_LUT_ENTRIES = 256;

    public static final int FLAG_LOW_NIBBLE_FIRST = 0x01;

    public static final OsdFontFormat INSTANCE = new OsdFontFormat();

    private OsdFontFormat() {}
}
