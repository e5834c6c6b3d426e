/*
 * A shared zero-argument function that returns the current wall-clock time in milliseconds as a
 * boxed Long.
 */
package app.osd;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CurrentTimeSupplier extends Lambda implements Function0 {
    public static final CurrentTimeSupplier instance = new CurrentTimeSupplier(0);

    public CurrentTimeSupplier(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
