package app.container;

import app.ui.compat.CompatHelper;

import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function3;

import result.EyeRectPair;
import kotlin.Unit;

/**
 * Pairs a resolved endpoint's host with a port list. It never suspends.
 */
public final class GsHostCoroutine extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public ResolvedGsEndpoint L$0;
    public List L$1;

    public GsHostCoroutine(int i, Continuation continuationContext) {
        super(i, continuationContext);
    }

    @Override
	public final Object invoke(Object resolvedGsEndpoint, Object list, Object obj) {
		ResolvedGsEndpoint resolvedGsEndpoint2 = (ResolvedGsEndpoint) resolvedGsEndpoint;
		List list2 = (List) list;
		Continuation continuationContext = (Continuation) obj;
		// Each call gets its own instance, so concurrent invocations do not share L$0 and L$1.
		GsHostCoroutine gsHostCoroutine = new GsHostCoroutine(3, continuationContext);
		gsHostCoroutine.L$0 = resolvedGsEndpoint2;
		gsHostCoroutine.L$1 = list2;
		return gsHostCoroutine.invokeSuspend(Unit.INSTANCE);
	}

    @Override
	public final Object invokeSuspend(Object obj) {
		CoroutineSingletons suspendMarkers = CoroutineSingletons.COROUTINE_SUSPENDED;
		// Rethrows if resumed with a failure result.
		CompatHelper.throwOnFailure(obj);
		ResolvedGsEndpoint endpoint = this.L$0;
		List ports = this.L$1;
		return new EyeRectPair(endpoint.getGsHost(), ports);
	}
}
