/*
 * Continuation that resumes ContainerHost.start: on each resumption it stores the result, sets
 * label's sign bit and calls start again with itself.
 */
package app.container;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContainerContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final ContainerHost host;

    public ContainerContinuation(ContainerHost host, Continuation completion) {
        super(completion);
        this.host = host;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.host.start(null, this);
    }
}
