/*
 * Continuation frame for DvrRecorder.runWriterLoop. Each resume enters invokeSuspend, which
 * records the resume value in result and calls back into runWriterLoop with this frame, so the
 * loop continues from the point that label records. The owner is fixed at construction. latch,
 * session, stream, outputDir and recorder are written by the loop before it suspends.
 */
package app.dvr;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the suspended state of DvrRecorder.runWriterLoop. The fields keep its locals across
 * suspension points.
 */
public final class WriterLoopContinuation extends ContinuationImpl {
    public CountDownLatch latch;
    public RecordingSession session;
    public kotlinx.coroutines.channels.ChannelIterator stream;
    public int label;
    public Object result;
    public final DvrRecorder owner;
    public File outputDir;
    public DvrRecorder recorder;

    public WriterLoopContinuation(DvrRecorder owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit tells runWriterLoop it is resuming this frame. The null arguments
        // are restored from the fields instead.
        this.label |= Integer.MIN_VALUE;
        return DvrRecorder.runWriterLoop(this.owner, null, null, null, this);
    }
}
