/*
 * Suspend body that completes without suspending: it rethrows a failed resumption result, then
 * constructs a ToolbarUiModel with null telemetry and DVR state and both flags false.
 */
package app.dvr2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class ToolbarUiModelProducer extends SuspendLambda {
    public ToolbarUiModelProducer(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        return new ToolbarUiModel(null, null, false, false);
    }
}
