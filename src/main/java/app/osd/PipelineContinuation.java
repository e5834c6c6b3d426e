package app.osd;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspended state for MspMavlinkSniffer.tickTimeouts.
 */
public final class PipelineContinuation extends ContinuationImpl {
    public MspMavlinkSniffer pipelineRef;
    public long timestamp;
    public int label;
    public Object result;
    public final MspMavlinkSniffer pipeline;

    public PipelineContinuation(MspMavlinkSniffer mspMavlinkSniffer, Continuation continuation) {
        super(continuation);
        this.pipeline = mspMavlinkSniffer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        MspMavlinkSniffer.tickTimeouts(this.pipeline, this);
        // Unlike the other continuations, this one discards the call's return value and always
        // reports suspension.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
