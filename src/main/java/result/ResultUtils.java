/*
 * Boxes any value as a result. A FailureResult stored as the value means failure, and anything
 * else, null included, means success. exceptionOrNull takes a raw value, not a ResultUtils, and
 * returns the wrapped Throwable only for a FailureResult. Equality and hashing follow the boxed
 * value, with null hashing to 0.
 */
package result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class ResultUtils implements Serializable {
    public final Object value;

    public ResultUtils(Object value) {
        this.value = value;
    }

    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof FailureResult) {
            return ((FailureResult) result).exception;
        }
        return null;
    }

    public final boolean equals(Object other) {
        return (other instanceof ResultUtils) && Intrinsics.areEqual(this.value, ((ResultUtils) other).value);
    }

    public final int hashCode() {
        Object value = this.value;
        if (value == null) {
            return 0;
        }
        return value.hashCode();
    }

    public final String toString() {
        Object value = this.value;
        if (value instanceof FailureResult) {
            return value.toString();
        }
        return "Success(" + value + ')';
    }
}
