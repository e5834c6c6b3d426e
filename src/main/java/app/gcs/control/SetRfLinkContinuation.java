package app.gcs.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import org.json.JSONException;

/**
 * Resumption state for setRfLink; a JSONException from that call leaves invokeSuspend uncaught.
 */
public final class SetRfLinkContinuation extends ContinuationImpl {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public SetRfLinkContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setRfLink(null, this);
        // Suspension passes up bare; other outcomes are wrapped in kotlin.Result.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
