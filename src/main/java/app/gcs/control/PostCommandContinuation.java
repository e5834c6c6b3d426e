/*
 * Stores what GsControlRepository.postCommand needs to resume after a suspension. That is two
 * strings, a Mutex and a cached result, plus the resume value and the label. invokeSuspend writes
 * only inputValue and labelState. The other fields are left for postCommand to fill and read.
 */
package app.gcs.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

/**
 * Resumption state for postCommand; invokeSuspend stores the incoming value first, then re-enters postCommand
 * with this object and two null strings.
 */
public final class PostCommandContinuation extends ContinuationImpl {
    public Object cachedResult;
    public String firstArg;
    public String secondArg;
    public Mutex cachedMutex;
    public Object inputValue;
    public int labelState;
    /**
     * Re-entered on every resume; fixed when the object is built.
     */
    public final GsControlRepository controller;

    public PostCommandContinuation(GsControlRepository controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.inputValue = value;
        // sign bit marks this call as a resumption of the suspended call
        this.labelState |= 0x80000000;
        // This object is passed as the continuation, so with the flagged label the call can
        // continue from the stored fields instead of the null strings.
        Object outcome = this.controller.postCommand(null, null, this);
        // Only a suspended outcome is returned bare; every other outcome is wrapped.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return GsControlRepository.boxResult(outcome);
    }
}
