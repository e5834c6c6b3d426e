package app.gcs.control;

import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Runs postJson once for path and payload. invokeSuspend never returns COROUTINE_SUSPENDED; it always
 * completes with a kotlin.Result outcome.
 */
public final class ConnectEndpointContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final GsControlRepository controller;
    public final String path;
    public final String payload;

    public ConnectEndpointContinuation(GsControlRepository controller, String path, String payload, Continuation completion) {
        super(2, completion);
        this.controller = controller;
        this.path = path;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each call builds a fresh instance through create and starts it at once, so this instance's
        // fields stay unchanged.
        ConnectEndpointContinuation created = (ConnectEndpointContinuation) this.create((CoroutineScope) scope, (Continuation) completion);
        return created.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ConnectEndpointContinuation created = new ConnectEndpointContinuation(this.controller, this.path, this.payload, completion);
        created.scope = value;
        return created;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        ResultKt.throwOnFailure(value);
        CoroutineScope scope = (CoroutineScope) this.scope;
        // The endpoint is read from the controller when invokeSuspend runs, not when the instance is built.
        ResolvedGsEndpoint endpoint = GsControlRepository.endpointOf(this.controller);
        Object outcome;
        // Any Throwable from postJson becomes the outcome through createFailure instead of leaving invokeSuspend;
        // success yields Unit.
        try {
            GsControlRepository.postJson(this.controller, endpoint, this.path, this.payload);
            outcome = Unit.INSTANCE;
        } catch (Throwable error) {
            outcome = ResultKt.createFailure(error);
        }
        return GsControlRepository.boxResult(outcome);
    }
}
