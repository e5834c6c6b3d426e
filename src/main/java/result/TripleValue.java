/*
 * Holds three values and gives them value semantics. Equality compares each slot in order with
 * null-safe checks, the hash combines the slots with multiplier 31, and toString prints them as a
 * tuple in parentheses.
 */
package result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class TripleValue implements Serializable {
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * second and third must be Booleans here but are stored in Object fields.
     */
    public TripleValue(Object first, Boolean second, Boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TripleValue)) {
            return false;
        }
        TripleValue that = (TripleValue) other;
        return Intrinsics.areEqual(this.first, that.first) && Intrinsics.areEqual(this.second, that.second) && Intrinsics.areEqual(this.third, that.third);
    }

    public final int hashCode() {
        int firstHash;
        Object first = this.first;
        if (first == null) {
            firstHash = 0;
        } else {
            firstHash = first.hashCode();
        }
        int result = firstHash * 31;
        Object second = this.second;
        int secondHash = 0;
        if (second == null) {
            secondHash = 0;
        } else {
            secondHash = second.hashCode();
        }
        // Example: slot hashes 1, 2 and 3 give ((1·31)+2)·31+3 = 1026; a null slot adds 0.
        int result2 = (result + secondHash) * 31;
        Object third = this.third;
        return result2 + (third != null ? third.hashCode() : 0);
    }

    public final String toString() {
        return "(" + this.first + ", " + this.second + ", " + this.third + ')';
    }
}
