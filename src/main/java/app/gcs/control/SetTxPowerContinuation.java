package app.gcs.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import org.json.JSONException;

/**
 * Resumption state for setTxPower, re-entered with this object, null and 0; a
 * JSONException from it propagates out of invokeSuspend.
 */
public final class SetTxPowerContinuation extends ContinuationImpl {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public SetTxPowerContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setTxPower(null, 0, this);
        // Only suspension is returned bare.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
