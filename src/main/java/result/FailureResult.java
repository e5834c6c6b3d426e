/*
 * Wraps a non-null Throwable as a failure value. Two instances are equal when their exceptions are
 * equal, the hash is the exception's hash, and toString prints Failure(...) around the exception.
 */
package result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class FailureResult implements Serializable {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        this.exception = exception;
    }

    public final boolean equals(Object other) {
        if ((other instanceof FailureResult) && Intrinsics.areEqual(this.exception, ((FailureResult) other).exception)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return this.exception.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.exception + ')';
    }
}
