package result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value pair. Equality and hash cover both members, and either member may be null.
 */
public final class ValuePair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public ValuePair(A obj, B obj2) {
        this.first = obj;
        this.second = obj2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValuePair)) {
            return false;
        }
        ValuePair that = (ValuePair) obj;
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
        int i;
        Object obj = this.first;
        int i2 = 0;
        if (obj == null) {
            i = 0;
        } else {
            i = obj.hashCode();
        }
        int i3 = i * 31;
        Object obj2 = this.second;
        if (obj2 != null) {
            i2 = obj2.hashCode();
        }
        return i3 + i2;
    }

    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
