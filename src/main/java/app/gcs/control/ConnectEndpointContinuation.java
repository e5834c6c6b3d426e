package app.gcs.control;

import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;

/**
 * Runs postJson once for deviceId and deviceKey. m never returns COROUTINE_SUSPENDED; it always
 * completes with a d0.d_2 outcome.
 */
public final class ConnectEndpointContinuation extends h0.g_2 implements o0.p_2 {
    public Object scope;
    public final GsControlRepository controller;
    public final String deviceId;
    public final String deviceKey;

    public ConnectEndpointContinuation(GsControlRepository controller, String deviceId, String deviceKey, f0.d_2 completion) {
        super(2, completion);
        this.controller = controller;
        this.deviceId = deviceId;
        this.deviceKey = deviceKey;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        // Each call builds a fresh instance through k and starts it at once, so this instance's
        // fields stay unchanged.
        ConnectEndpointContinuation created = (ConnectEndpointContinuation) this.k((x0.x_2) scope, (f0.d_2) completion);
        return created.m(d0.h_2.a);
    }

    @Override
    public final f0.d_2 k(Object value, f0.d_2 completion) {
        GsControlRepository controller = this.controller;
        String deviceId = this.deviceId;
        String deviceKey = this.deviceKey;
        ConnectEndpointContinuation created = new ConnectEndpointContinuation(controller, deviceId, deviceKey, completion);
        created.scope = value;
        return created;
    }

    @Override
    public final Object m(Object value) {
        g0.a_2 suspended = g0.a_2.COROUTINE_SUSPENDED;
        a.a_2.a0(value);
        x0.x_2 scope = (x0.x_2) this.scope;
        // The endpoint is read from the controller when m runs, not when the instance is built.
        ResolvedGsEndpoint endpoint = this.controller.endpoint;
        GsControlRepository controller = this.controller;
        String deviceId = this.deviceId;
        String deviceKey = this.deviceKey;
        Object outcome;
        // Any Throwable from postJson becomes the outcome through a.a_2.i instead of leaving m;
        // success yields d0.h_2.a.
        try {
            GsControlRepository.postJson(controller, endpoint, deviceId, deviceKey);
            outcome = d0.h_2.a;
        } catch (Throwable error) {
            outcome = a.a_2.i(error);
        }
        return new d0.d_2(outcome);
    }
}
