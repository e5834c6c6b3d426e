package com.selrovex.gcs.core.contract;

import app.flow.StateSource;

/**
 * updateManualOverride takes the IP as a plain string, unparsed by this interface.
 */
public interface GsNetworkMonitor {
    StateSource getActiveEndpoint();

    void start(ArgusEndpointConfig config);

    void stop();

    void updateManualOverride(String ip);
}
