package app.container;

import app.ui.compat.CompatHelper;

import com.selrovex.gcs.MainActivity;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import result.EyeRectPair;
import kotlin.Unit;

/**
 * Receives a host and ports pair and starts auto-sniffing through the activity's container.
 */
public final class AutoSniffCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final MainActivity $activity;

    public AutoSniffCoroutine(MainActivity activity, Continuation continuationContext) {
		super(2, continuationContext);
		this.$activity = activity;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		// Runs a fresh copy holding the pair to completion and always returns Unit.
		AutoSniffCoroutine autoSniffCoroutine = (AutoSniffCoroutine) create((EyeRectPair) obj, (Continuation) obj2);
		Unit unitResult = Unit.INSTANCE;
		autoSniffCoroutine.invokeSuspend(unitResult);
		return unitResult;
	}

	@Override
	public final Continuation create(Object leftSource, Continuation continuationContext) {
		AutoSniffCoroutine autoSniffCoroutine = new AutoSniffCoroutine(this.$activity, continuationContext);
		autoSniffCoroutine.L$0 = leftSource;
		return autoSniffCoroutine;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		CoroutineSingletons suspendMarkers = CoroutineSingletons.COROUTINE_SUSPENDED;
		CompatHelper.throwOnFailure(obj);
		EyeRectPair eyeRectPair = (EyeRectPair) this.L$0;
		// The pair's host carries the endpoint host and its ports carry the list.
		String str = (String) eyeRectPair.first;
		List list = (List) eyeRectPair.second;
		// Throws if the activity's container has not been set yet.
		AppContainer appContainer = this.$activity.appContainer;
		if (appContainer == null) {
			Intrinsics.throwUninitializedPropertyAccessException("container");
			throw null;
		}
		appContainer.sniffer.startAutoSniff(str, list);
		return Unit.INSTANCE;
	}
}
