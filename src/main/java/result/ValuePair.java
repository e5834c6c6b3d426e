/*
 * An immutable pair whose equality and hash come from both members, with null allowed in either.
 * It prints as "(first, second)".
 */
package result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value pair. Equality and hash cover both members, and either member may be null.
 */
public final class ValuePair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public ValuePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Type arguments are not checked, so any two ValuePairs compare by their members alone.
        if (!(obj instanceof ValuePair)) {
            return false;
        }
        ValuePair that = (ValuePair) obj;
        // areEqual is true when both values are null or when first.equals(second) holds, so (null,
        // 1) equals (null, 1).
        if (!Intrinsics.areEqual(this.first, that.first) || !Intrinsics.areEqual(this.second, that.second)) {
            return false;
        }
        return true;
    }

    /**
     * Hash is 31 * hash(first) + hash(second), with null counting as 0. Example: hashes 2 and 3
     * give 65.
     */
    public final int hashCode() {
        int firstHash;
        Object obj = this.first;
        int secondHash = 0;
        if (obj == null) {
            firstHash = 0;
        } else {
            firstHash = obj.hashCode();
        }
        int result = firstHash * 31;
        Object obj2 = this.second;
        if (obj2 != null) {
            secondHash = obj2.hashCode();
        }
        return result + secondHash;
    }

    public final String toString() {
        // A null member prints as "null", e.g. "(1, null)".
        return "(" + this.first + ", " + this.second + ')';
    }
}
