package app.gcs.control;

import com.selrovex.gcs.core.contract.AirSdRecMode;

/**
 * Resumption state for setAirSdRecMode_gIAlu_s; m saves the incoming value, then re-enters the
 * call with this object and a null mode.
 */
public final class SetAirSdRecModeContinuation extends h0.c_2 {
    public GsControlRepository cachedController;
    public AirSdRecMode cachedMode;
    public Object result;
    public int labelState;
    public final GsControlRepository controller;

    public SetAirSdRecModeContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setAirSdRecMode_gIAlu_s(null, this);
        // Only a suspended outcome is returned bare.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
