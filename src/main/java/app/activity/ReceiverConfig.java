/*
 * A no-argument Kotlin lambda, shared as INSTANCE, that returns a fresh random Integer on each
 * invoke.
 */
package app.activity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ReceiverConfig extends Lambda implements Function0 {
    public static final ReceiverConfig INSTANCE = new ReceiverConfig(0);

    /**
     * nextInt(2147418112) yields 0 to 2147418111, so adding 65536 cannot overflow.
     */
    @Override
    public final Object invoke() {
        // Random value from 65536 up to Integer.MAX_VALUE
        return Integer.valueOf(kotlin.random.Random.Default.nextInt(2147418112) + 65536);
    }

    public ReceiverConfig(int arity) {
        super(arity);
    }
}
