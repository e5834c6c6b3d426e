/*
 * Stores what GsControlRepository.setTxVideo needs to resume after a suspension. That is the
 * repository, a TxVideoConfigSnapshot, two strings, a flag and an int, plus the resume value and
 * the label. invokeSuspend writes only resultValue and labelState. The rest belongs to setTxVideo,
 * which is re-entered with this object.
 */
package app.gcs.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for setTxVideo; invokeSuspend stores the incoming value in resultValue, then re-enters the
 * call with this object and a false flag.
 */
public final class SetTxVideoContinuation extends ContinuationImpl {
    public GsControlRepository cachedController;
    public TxVideoConfigSnapshot cachedConfig;
    public String firstString;
    public String secondString;
    public boolean flag;
    public int intValue;
    public Object resultValue;
    public int labelState;
    /**
     * The repository whose setTxVideo is re-entered; fixed when the object is built.
     */
    public final GsControlRepository controller;

    public SetTxVideoContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.resultValue = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        Object outcome = this.controller.setTxVideo(false, this);
        // Suspension propagates unchanged; any other outcome is wrapped in kotlin.Result.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
