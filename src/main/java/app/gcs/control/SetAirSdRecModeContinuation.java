package app.gcs.control;

import com.selrovex.gcs.core.contract.AirSdRecMode;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for setAirSdRecMode; invokeSuspend saves the incoming value, then re-enters the
 * call with this object and a null mode.
 */
public final class SetAirSdRecModeContinuation extends ContinuationImpl {
    public GsControlRepository cachedController;
    public AirSdRecMode cachedMode;
    public Object result;
    public int labelState;
    public final GsControlRepository controller;

    public SetAirSdRecModeContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setAirSdRecMode(null, this);
        // Only a suspended outcome is returned bare.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
