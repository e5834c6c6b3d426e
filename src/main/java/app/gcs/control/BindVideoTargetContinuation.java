package app.gcs.control;

/**
 * Resumption state for bindVideoTargetToSelf_IoAF18A; m re-enters that call with this object as
 * its only argument.
 */
public final class BindVideoTargetContinuation extends h0.c_2 {
    public GsControlRepository cachedController;
    public Object resultValue;
    public int labelState;
    public final GsControlRepository controller;

    public BindVideoTargetContinuation(GsControlRepository controller, f0.d_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object m(Object value) {
        this.resultValue = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.bindVideoTargetToSelf_IoAF18A(this);
        // A suspended outcome passes up unchanged; anything else is wrapped in a new d0.d_2.
        if (outcome == g0.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new d0.d_2(outcome);
    }
}
