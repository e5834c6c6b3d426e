/*
 * Reads the whole font asset, checks its size, magic and version, and slices it into the glyph
 * bytes, the palette and the look-up tables. These go into an OsdTable. The 4-bit glyphs are also
 * expanded through the palette into one ARGB atlas bitmap, and both are returned together as a
 * FontAtlas.
 */
package font

import android.content.Context
import android.graphics.Bitmap
import app.osd.FontAtlas
import app.osd.OsdTable
import com.selrovex.gcs.core.contract.OsdFontFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Loads the packed OSD font asset [OsdFontFormat.ASSET_NAME] into an [OsdTable] and a glyph atlas.
 *
 * Layout, multi-byte values little-endian, [OsdFontFormat.TOTAL_BYTES] in all:
 * - header, 16 bytes: magic "AFNT", version byte, flags byte (bit 0 = low nibble is the left
 *   pixel), 10 reserved bytes;
 * - 260 glyphs of 24 x 36 pixels, 4 bits per pixel (palette index), 2 pixels per byte, row-major;
 * - palette: 16 ARGB u32, index 0 transparent;
 * - FC look-up tables: 3 x 512 u16 glyph indices per MSP cell code, in FcVariant ordinal order;
 * - native look-up table: 256 u16.
 */
object OsdFontLoader {
    /** Glyphs per atlas row; matches [FontAtlas.glyphsPerRow]. */
    private const val ATLAS_COLUMNS = 16

    /** Throws [IOException] when the asset is missing, has the wrong size, magic or version. */
    @JvmStatic
    fun load(context: Context): FontAtlas {
        // use closes the asset stream even when reading throws.
        val bytes = context.assets.open(OsdFontFormat.ASSET_NAME).use { it.readBytes() }
        // Checking the exact size first guarantees every fixed offset and buffer read below stays
        // in range.
        if (bytes.size != OsdFontFormat.TOTAL_BYTES) {
            throw IOException("OSD font is ${bytes.size} bytes, expected ${OsdFontFormat.TOTAL_BYTES}")
        }
        if (String(bytes, 0, 4, Charsets.US_ASCII) != OsdFontFormat.MAGIC) {
            throw IOException("OSD font has a bad magic")
        }
        // Masked with 0xFF so a byte of 0x80 or more reads as 128 to 255 rather than negative.
        val version = bytes[4].toInt() and 0xFF
        if (version != OsdFontFormat.VERSION) throw IOException("OSD font version $version is not supported")
        val flags = bytes[5].toInt() and 0xFF

        // End of the glyph block: the 16-byte header plus 260 glyphs; per the layout above each
        // glyph is 24 x 36 / 2 = 432 bytes, giving 16 + 260 x 432 = 112336.
        val glyphEnd = OsdFontFormat.HEADER_BYTES + OsdFontFormat.GLYPH_COUNT * OsdFontFormat.GLYPH_BYTES
        val glyphBytes = bytes.copyOfRange(OsdFontFormat.HEADER_BYTES, glyphEnd)
        // Relative reads advance the position, so palette, FC tables and native table come out in
        // file order.
        val buffer = ByteBuffer.wrap(bytes, glyphEnd, bytes.size - glyphEnd).order(ByteOrder.LITTLE_ENDIAN)
        val palette = IntArray(OsdFontFormat.PALETTE_COUNT) { buffer.int }
        val lookups = Array(OsdFontFormat.FC_LUT_COUNT) {
            // Masked with 0xFFFF so a stored 0xFFFF yields 65535, not -1.
            IntArray(OsdFontFormat.FC_LUT_ENTRIES) { buffer.short.toInt() and 0xFFFF }
        }
        val native = IntArray(OsdFontFormat.ARDU_NATIVE_LUT_ENTRIES) { buffer.short.toInt() and 0xFFFF }

        val table = OsdTable(
            OsdFontFormat.GLYPH_WIDTH, OsdFontFormat.GLYPH_HEIGHT, OsdFontFormat.GLYPH_COUNT, flags,
            palette, lookups, native, glyphBytes,
        )
        val lowNibbleFirst = (flags and OsdFontFormat.FLAG_LOW_NIBBLE_FIRST) != 0
        return FontAtlas(table, buildAtlas(glyphBytes, palette, lowNibbleFirst))
    }

    /** Expands every glyph through [palette] into a 384 x 612 atlas, glyph i at cell (i % 16, i / 16). */
    private fun buildAtlas(glyphBytes: ByteArray, palette: IntArray, lowNibbleFirst: Boolean): Bitmap {
        val w = OsdFontFormat.GLYPH_WIDTH
        val h = OsdFontFormat.GLYPH_HEIGHT
        val atlasWidth = ATLAS_COLUMNS * w
        // Rounds the row count up: (260 + 15) / 16 = 17 rows, 17 x 36 = 612 pixels high, and 16 x
        // 24 = 384 wide.
        val atlasHeight = (OsdFontFormat.GLYPH_COUNT + ATLAS_COLUMNS - 1) / ATLAS_COLUMNS * h
        val pixels = IntArray(atlasWidth * atlasHeight)
        for (glyph in 0 until OsdFontFormat.GLYPH_COUNT) {
            val base = glyph * OsdFontFormat.GLYPH_BYTES
            val left = (glyph % ATLAS_COLUMNS) * w
            val top = (glyph / ATLAS_COLUMNS) * h
            for (p in 0 until w * h) {
                // Two pixels share a byte, so pixels p and p + 1 with p even read the same byte.
                val b = glyphBytes[base + p / 2].toInt()
                // Even pixels sit in the low nibble when the flag is set, in the high nibble otherwise.
                val index = if (((p and 1) == 0) == lowNibbleFirst) b and 0x0F else (b shr 4) and 0x0F
                // Pixel p lands at row p / 24 and column p % 24 of its cell; glyph 17's cell
                // starts at left 24, top 36.
                pixels[(top + p / w) * atlasWidth + left + p % w] = palette[index]
            }
        }
        return Bitmap.createBitmap(atlasWidth, atlasHeight, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, atlasWidth, 0, 0, atlasWidth, atlasHeight)
        }
    }
}
