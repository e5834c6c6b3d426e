package app.gcs.control;

/**
 * Resumption state for postCommand; m stores the incoming value first, then re-enters postCommand
 * with this object and two null strings.
 */
public final class RequestContinuation extends h0.c_2 {
    public Object cachedResult;
    public String firstArg;
    public String secondArg;
    public F0.d_2 cachedContinuation;
    public Object inputValue;
    public int labelState;
    public final GsControlRepository controller;

    public RequestContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) {
        this.inputValue = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.postCommand(null, null, this);
        // Only a suspended outcome is returned bare; every other outcome is wrapped.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
