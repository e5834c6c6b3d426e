/*
 * Suspend lambda that receives a host-and-ports pair and asks the container's sniffer to start
 * auto-sniffing that host on those ports. create makes a copy of the lambda with the pair bound to
 * it, and invoke then runs that copy's body straight away. The body reads the activity's container
 * only when it runs.
 */
package app.container;

import app.ui.compat.CompatHelper;

import com.selrovex.gcs.MainActivity;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import result.ValuePair;
import kotlin.Unit;

public final class AutoSniffCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object pair;
    public final MainActivity activity;

    public AutoSniffCoroutine(MainActivity activity, Continuation completion) {
		super(2, completion);
		this.activity = activity;
	}

	@Override
	public final Object invoke(Object pair, Object completion) {
		// Each call works on a fresh copy made by create, so the pair is never stored on the
		// shared instance.
		AutoSniffCoroutine autoSniffCoroutine = (AutoSniffCoroutine) create((ValuePair) pair, (Continuation) completion);
		Unit unitResult = Unit.INSTANCE;
		// The return value of invokeSuspend is discarded, and invoke always answers Unit.
		autoSniffCoroutine.invokeSuspend(unitResult);
		return unitResult;
	}

	@Override
	public final Continuation create(Object pair, Continuation completion) {
		AutoSniffCoroutine autoSniffCoroutine = new AutoSniffCoroutine(this.activity, completion);
		autoSniffCoroutine.pair = pair;
		return autoSniffCoroutine;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		CompatHelper.throwOnFailure(result);
		ValuePair pair = (ValuePair) this.pair;
		// The pair's first holds the endpoint host and its second the port list.
		String host = (String) pair.first;
		List ports = (List) pair.second;
		AppContainer appContainer = this.activity.appContainer;
		// The activity must have its container set before this body runs, or an
		// UninitializedPropertyAccessException is thrown.
		if (appContainer == null) {
			Intrinsics.throwUninitializedPropertyAccessException("container");
			throw null;
		}
		appContainer.sniffer.startAutoSniff(host, ports);
		return Unit.INSTANCE;
	}
}
