package result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value pair. Equality and hash cover both members, and either member may be null.
 */
public final class EyeRectPair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public EyeRectPair(A obj, B obj2) {
        this.first = obj;
        this.second = obj2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EyeRectPair)) {
            return false;
        }
        EyeRectPair eyeRectPair = (EyeRectPair) obj;
        if (!Intrinsics.areEqual(this.first, eyeRectPair.first) || !Intrinsics.areEqual(this.second, eyeRectPair.second)) {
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
