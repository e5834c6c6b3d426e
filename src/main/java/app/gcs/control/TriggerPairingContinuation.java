package app.gcs.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for triggerPairing; invokeSuspend saves the incoming value before re-entering the
 * call with this object.
 */
public final class TriggerPairingContinuation extends ContinuationImpl {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public TriggerPairingContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.triggerPairing(this);
        // Suspension passes up bare.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
