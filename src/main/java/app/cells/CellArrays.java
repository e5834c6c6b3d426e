/*
 * Zero-fills a short array in place; an empty array is left as it is.
 */
package app.cells;

import java.util.Arrays;

/** Helpers for OSD character-cell arrays. */
public final class CellArrays {
    private CellArrays() {}

    /** Blanks every cell (code 0). */
    public static void clear(short[] cells) {
        Arrays.fill(cells, (short) 0);
    }
}
