package app.osd;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the suspended state of MspMavlinkSniffer.probePort. Its buffer, offset, length and path
 * survive between reads.
 */
public final class ReadContinuation extends ContinuationImpl {
    public HudFrameParser decoder;
    public MspGridParser frameSource;
    public MspMavlinkSniffer pipelineRef;
    public int length;
    public byte[] buffer;
    public Object result;
    public int offset;
    public final MspMavlinkSniffer owner;
    public int label;
    public String path;

    public ReadContinuation(MspMavlinkSniffer mspMavlinkSniffer, Continuation continuation) {
        super(continuation);
        this.owner = mspMavlinkSniffer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, so probePort restores its arguments from these fields and
        // ignores the null and 0 passed here.
        this.label |= Integer.MIN_VALUE;
        return MspMavlinkSniffer.probePort(this.owner, null, 0, this);
    }
}
