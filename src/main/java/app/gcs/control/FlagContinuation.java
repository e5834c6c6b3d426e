package app.gcs.control;

/**
 * Resumption state for setTxVideo; m stores the incoming value in resultValue, then re-enters the
 * call with this object and a false flag.
 */
public final class FlagContinuation extends h0.c_2 {
    public GsControlRepository cachedController;
    public TxVideoConfigSnapshot cachedConfig;
    public String firstString;
    public String secondString;
    public boolean flag;
    public int intValue;
    public Object resultValue;
    public int labelState;
    public final GsControlRepository controller;

    public FlagContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) {
        this.resultValue = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setTxVideo(false, this);
        // Suspension propagates unchanged; any other outcome is wrapped in d0.d_2.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
