package app.gcs.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for syncUtcTime, re-entered with this object and 0L.
 */
public final class SyncUtcTimeContinuation extends ContinuationImpl {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public SyncUtcTimeContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.syncUtcTime(0L, this);
        // Suspension passes up bare; other outcomes are wrapped.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
