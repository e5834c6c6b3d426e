package app.gcs.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for bindVideoTargetToSelf; invokeSuspend re-enters that call with this object as
 * its only argument.
 */
public final class BindVideoTargetContinuation extends ContinuationImpl {
    public GsControlRepository cachedController;
    public Object resultValue;
    public int labelState;
    public final GsControlRepository controller;

    public BindVideoTargetContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.resultValue = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.bindVideoTargetToSelf(this);
        // A suspended outcome passes up unchanged; anything else is wrapped in a new kotlin.Result.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
