package app.container;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContainerContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final ContainerHost this$0;

    public ContainerContinuation(ContainerHost containerHost, Continuation continuationContext) {
        super(continuationContext);
        this.this$0 = containerHost;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label, then re-enters start with a null first argument and this
        // continuation.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.start(null, this);
    }
}
