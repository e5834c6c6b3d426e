/*
 * Three-argument suspend function that turns a resolved ground-station endpoint and a port list
 * into a ValuePair of the endpoint's host and that same list. This is the pair shape
 * AutoSniffCoroutine unpacks.
 */
package app.container;

import app.ui.compat.CompatHelper;

import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function3;

import result.ValuePair;
import kotlin.Unit;

public final class GsHostCoroutine extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public ResolvedGsEndpoint endpoint;
    public List ports;

    public GsHostCoroutine(int arity, Continuation completion) {
        super(arity, completion);
    }

    @Override
	public final Object invoke(Object endpointArgument, Object portsArgument, Object completionArgument) {
		ResolvedGsEndpoint endpoint = (ResolvedGsEndpoint) endpointArgument;
		List ports = (List) portsArgument;
		Continuation completion = (Continuation) completionArgument;
		// Each call gets its own instance, so concurrent invocations do not share endpoint and ports.
		GsHostCoroutine gsHostCoroutine = new GsHostCoroutine(3, completion);
		gsHostCoroutine.endpoint = endpoint;
		gsHostCoroutine.ports = ports;
		// The body has no suspension point, so invoke returns the finished ValuePair directly.
		return gsHostCoroutine.invokeSuspend(Unit.INSTANCE);
	}

    @Override
	public final Object invokeSuspend(Object result) {
		CompatHelper.throwOnFailure(result);
		// The ports list is passed through unchanged; only the host is taken from the endpoint.
		return new ValuePair(this.endpoint.getGsHost(), this.ports);
	}
}
