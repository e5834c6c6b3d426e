/*
 * Contract for a component that is started with an endpoint config, stopped later, and publishes
 * the current resolved endpoint as a StateFlow.
 */
package com.selrovex.gcs.core.contract;

import kotlinx.coroutines.flow.StateFlow;

public interface GsNetworkMonitor {
    StateFlow<ResolvedGsEndpoint> getActiveEndpoint();

    void start(ArgusEndpointConfig config);

    void stop();

    void updateManualOverride(String ip);
}
