package app.gcs.control;

/**
 * Resumption state for triggerPairing_IoAF18A; m saves the incoming value before re-entering the
 * call with this object.
 */
public final class TriggerPairingContinuation extends h0.c_2 {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public TriggerPairingContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.triggerPairing_IoAF18A(this);
        // Suspension passes up bare.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
