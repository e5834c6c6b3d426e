/*
 * Probes candidate hosts with a 400 ms timeout and publishes the chosen host into the monitor's
 * endpoint state, along with the transport and binding flags it was given.
 */
package app.net

import com.selrovex.gcs.core.contract.ResolvedGsEndpoint
import kotlinx.coroutines.coroutineScope

class ResolveGsEndpoint(
    private val hosts: List<String>,
    private val monitor: NetworkGsMonitor,
    private val isEthernet: Boolean,
    private val networkBound: Boolean,
) {
    suspend fun resolve() {
        val best = coroutineScope {
            FirstReachableHost(hosts, monitor.config.httpPort, 400).run { find() }
        }
        // With no reachable host, the first candidate is published, or the configured fallback
        // when the list is empty.
        monitor.endpointState.value = ResolvedGsEndpoint(
            best
                ?: hosts.firstOrNull()
                ?: monitor.config.fallbackGsHost,
            monitor.config.httpPort,
            isEthernet,
            networkBound,
        )
    }
}
