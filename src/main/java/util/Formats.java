/*
 * Formats numbers for overlay labels, currently whole numbers with an explicit sign.
 */
package util;

/**
 * Text helpers for overlay labels.
 */
public final class Formats {
    private Formats() {
    }

    /** Signed whole number: 3 gives "+3", 0 gives "0" and -4 gives "-4". */
    public static String signed(int value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }
}
