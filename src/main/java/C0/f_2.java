package C0;

/** One step of a data-class hash: the running hash plus an int field's hash, times the multiplier. */
public final class f_2 {
    private f_2() {}

    public static int a(int value, int hash, int multiplier) {
        return (hash + Integer.hashCode(value)) * multiplier;
    }
}
