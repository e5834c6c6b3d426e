package app.gcs.control;

import org.json.JSONException;

/**
 * Resumption state for setTxPower_0E7RQCE, re-entered with this object, null and 0; a
 * JSONException from it propagates out of m.
 */
public final class SetTxPowerContinuation extends h0.c_2 {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public SetTxPowerContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) throws JSONException {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setTxPower_0E7RQCE(null, 0, this);
        // Only suspension is returned bare.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
