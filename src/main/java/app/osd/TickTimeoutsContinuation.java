/*
 * Stores MspMavlinkSniffer.tickTimeouts' state across suspension: a pipeline reference and a
 * timestamp for the call, result for the resume value, and label for the resume point.
 */
package app.osd;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspended state for MspMavlinkSniffer.tickTimeouts.
 */
public final class TickTimeoutsContinuation extends ContinuationImpl {
    public MspMavlinkSniffer pipelineRef;
    public long timestamp;
    public int label;
    public Object result;
    public final MspMavlinkSniffer pipeline;

    public TickTimeoutsContinuation(MspMavlinkSniffer mspMavlinkSniffer, Continuation continuation) {
        super(continuation);
        this.pipeline = mspMavlinkSniffer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells tickTimeouts this is a resume and not a fresh call.
        this.label |= Integer.MIN_VALUE;
        // A suspended call passes COROUTINE_SUSPENDED up; a finished one passes its result.
        return MspMavlinkSniffer.tickTimeouts(this.pipeline, this);
    }
}
