package app.gcs.control;

/**
 * Resumption state for syncUtcTime_gIAlu_s, re-entered with this object and 0L.
 */
public final class SyncUtcTimeContinuation extends h0.c_2 {
    public Object result;
    public final GsControlRepository controller;
    public int labelState;

    public SyncUtcTimeContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.syncUtcTime_gIAlu_s(0L, this);
        // Suspension passes up bare; other outcomes are wrapped.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
