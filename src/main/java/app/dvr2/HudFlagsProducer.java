/*
 * Suspend body that completes without suspending: it rethrows a failed resumption result, then
 * returns a triple in the order (toolbar model, aspectLocked, vrEnabled) with no model and both
 * flags false.
 */
package app.dvr2;

import kotlin.Triple;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class HudFlagsProducer extends SuspendLambda {
    public HudFlagsProducer(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        return new Triple(null, Boolean.FALSE, Boolean.FALSE);
    }
}
