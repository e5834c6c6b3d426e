package app.gcs.control;

import org.json.JSONException;

/**
 * Resumption state for setRfLink_gIAlu_s; a JSONException from that call leaves m uncaught.
 */
public final class SetRfLinkContinuation extends h0.c_2 {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public SetRfLinkContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) throws JSONException {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setRfLink_gIAlu_s(null, this);
        // Suspension passes up bare; other outcomes are wrapped in d0.d_2.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
