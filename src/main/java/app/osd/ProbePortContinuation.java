/*
 * Stores MspMavlinkSniffer.probePort's state across suspensions: both parsers, a sniffer
 * reference, the host, the read buffer with offset and length, the label and the last resume
 * value. invokeSuspend only records the value and flags the label before handing itself back to
 * probePort.
 */
package app.osd;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the suspended state of MspMavlinkSniffer.probePort. Its buffer, offset, length and host
 * survive between reads.
 */
public final class ProbePortContinuation extends ContinuationImpl {
    public HudFrameParser hudParser;
    public MspGridParser mspParser;
    public MspMavlinkSniffer pipelineRef;
    public int length;
    public byte[] buffer;
    public Object result;
    public int offset;
    public final MspMavlinkSniffer sniffer;
    public int label;
    public String host;

    public ProbePortContinuation(MspMavlinkSniffer mspMavlinkSniffer, Continuation continuation) {
        super(continuation);
        this.sniffer = mspMavlinkSniffer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, so probePort restores its arguments from these fields and
        // ignores the null and 0 passed here.
        this.label |= Integer.MIN_VALUE;
        // Returns probePort's outcome as is, COROUTINE_SUSPENDED included, with no wrapping.
        return MspMavlinkSniffer.probePort(this.sniffer, null, 0, this);
    }
}
