/*
 * Suspend body that completes without suspending: it first rethrows a failed resumption result,
 * then constructs a HudUiModel whose four arguments are all null.
 */
package app.dvr2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class HudUiModelProducer extends SuspendLambda {
    public HudUiModelProducer(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        return new HudUiModel(null, null, null, null);
    }
}
