package app.container;

import app.ui.compat.CompatHelper;

import com.selrovex.gcs.MainActivity;

import java.util.List;

import continuation.ContinuationContext;

import suspension.SuspendMarkers;

import coroutine.SuspendLambda;

import functions.SuspendFunction2;

import runtime.Intrinsics;

import result.EyeRectPair;
import result.UnitResult;

/**
 * Receives a host and ports pair and starts auto-sniffing through the activity's container.
 */
public final class AutoSniffCoroutine extends SuspendLambda implements SuspendFunction2 {
    public Object L$0;
    public final MainActivity $activity;

    public AutoSniffCoroutine(MainActivity activity, ContinuationContext continuationContext) {
		super(2, continuationContext);
		this.$activity = activity;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		// Runs a fresh copy holding the pair to completion and always returns Unit.
		AutoSniffCoroutine autoSniffCoroutine = (AutoSniffCoroutine) create((EyeRectPair) obj, (ContinuationContext) obj2);
		UnitResult unitResult = UnitResult.VALUE;
		autoSniffCoroutine.invokeSuspend(unitResult);
		return unitResult;
	}

	@Override
	public final ContinuationContext create(Object leftSource, ContinuationContext continuationContext) {
		AutoSniffCoroutine autoSniffCoroutine = new AutoSniffCoroutine(this.$activity, continuationContext);
		autoSniffCoroutine.L$0 = leftSource;
		return autoSniffCoroutine;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		SuspendMarkers suspendMarkers = SuspendMarkers.COROUTINE_SUSPENDED;
		CompatHelper.throwOnFailure(obj);
		EyeRectPair eyeRectPair = (EyeRectPair) this.L$0;
		// The pair's host carries the endpoint host and its ports carry the list.
		String str = (String) eyeRectPair.host;
		List list = (List) eyeRectPair.ports;
		// Throws if the activity's container has not been set yet.
		AppContainer appContainer = this.$activity.appContainer;
		if (appContainer == null) {
			Intrinsics.throwUninitializedPropertyAccessException("container");
			throw null;
		}
		appContainer.sniffer.startAutoSniff(str, list);
		return UnitResult.VALUE;
	}
}
