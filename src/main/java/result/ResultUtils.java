package result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps either a success value or a FailureResult. toString tells the two apart.
 */
public final class ResultUtils implements Serializable {
    public final Object value;

    public ResultUtils(Object obj) {
        this.value = obj;
    }

    /**
     * Returns null for every non-failure, including a success whose value is null.
     */
    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof FailureResult) {
            return ((FailureResult) obj).exception;
        }
        return null;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof ResultUtils) && Intrinsics.areEqual(this.value, ((ResultUtils) obj).value);
    }

    public final int hashCode() {
        Object obj = this.value;
        if (obj == null) {
            return 0;
        }
        return obj.hashCode();
    }

    public final String toString() {
        Object obj = this.value;
        if (obj instanceof FailureResult) {
            return obj.toString();
        }
        return "Success(" + obj + ')';
    }
}
