/*
 * Tracks platform networks for NetworkGsMonitor. Each available network is recorded with whether
 * it uses Ethernet transport, and lost networks are removed. Every change that touches a tracked
 * network triggers refreshEndpoint, which reads the updated map.
 */
package app.net;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Bridges platform network events into the monitor's ethernetByNetwork map, and asks the monitor to
 * recompute its endpoint after each change.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkGsMonitor monitor;

    public NetworkChangeCallback(NetworkGsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        NetworkCapabilities networkCapabilities = monitor.connectivityManager.getNetworkCapabilities(network);
        // If capabilities cannot be read, the network is still tracked but counted as not
        // Ethernet.
        Boolean isEthernet = Boolean.FALSE;
        if (networkCapabilities != null) {
            isEthernet = Boolean.valueOf(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        monitor.ethernetByNetwork.put(network, isEthernet);
        monitor.refreshEndpoint();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Link changes on networks never reported as available are ignored.
        if (monitor.ethernetByNetwork.containsKey(network)) {
            monitor.refreshEndpoint();
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        // The entry is removed before the refresh so the endpoint is recomputed without the lost
        // network.
        monitor.ethernetByNetwork.remove(network);
        monitor.refreshEndpoint();
    }
}
