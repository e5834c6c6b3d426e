/*
 * Computes a value at most once, on the first get, and then caches it. A sentinel object marks the
 * not-yet-computed state, so null can be a valid cached result.
 */
package result;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SafeLazy implements Serializable {
    public volatile Object _value;
    public final Object lock;
    public Function0 initializer;

    public SafeLazy(Function0 initializer) {
        this.initializer = initializer;
        this._value = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        this.lock = this;
    }

    // Double-checked initialization: the initializer runs once under the lock and is then released.
    public final Object get() {
        Object result;
        // The fast path reads the volatile field without locking. The second read under the lock
        // catches a value stored by another thread in between, which keeps the initializer from
        // running twice.
        Object value = this._value;
        Object uninitialized = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        if (value != uninitialized) {
            return value;
        }
        synchronized (this.lock) {
            result = this._value;
            if (result == uninitialized) {
                Function0 function = this.initializer;
                Intrinsics.checkNotNull(function);
                // If invoke throws, the exception leaves the lock, _value stays the sentinel and
                // the initializer is kept, so a later get tries again.
                result = function.invoke();
                this._value = result;
                // Clearing the initializer lets whatever it captured be garbage-collected; the
                // null check above is never reached again because _value is no longer the
                // sentinel.
                this.initializer = null;
            }
        }
        return result;
    }

    public final String toString() {
        String text;
        // Tests the sentinel first, so toString never runs the initializer.
        if (this._value != kotlin.UNINITIALIZED_VALUE.INSTANCE) {
            text = String.valueOf(get());
        } else {
            text = "Lazy value not initialized yet.";
        }
        return text;
    }
}
