/*
 * Adds an int's hash to the running hash, then multiplies: foldInt(5, 2, 31) returns 217.
 */
package C0;

/** One step of a data-class hash: the running hash plus an int field's hash, times the multiplier. */
public final class HashStep {
    private HashStep() {}

    public static int foldInt(int value, int hash, int multiplier) {
        return (hash + Integer.hashCode(value)) * multiplier;
    }
}
