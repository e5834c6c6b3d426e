package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.selrovex.gcs.core.contract.ArgusEndpointConfig
import com.selrovex.gcs.core.contract.GsNetworkMonitor
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NetworkGsMonitor(context: Context) : GsNetworkMonitor {

    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @JvmField
    val connectivityManager = cm

    /** Keeps the manual GS host across starts; it is the app's setting for which GS to use. */
    private val prefs = context.applicationContext.getSharedPreferences("argus_ui_prefs", Context.MODE_PRIVATE)

    /**
     * SupervisorJob keeps one failed resolve from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val endpointState = MutableStateFlow(ResolvedGsEndpoint())
    override fun getActiveEndpoint(): StateFlow<ResolvedGsEndpoint> = endpointState.asStateFlow()

    /**
     * Network to Ethernet flag. Map order is unspecified, so among several Ethernet networks the
     * pick is arbitrary.
     */
    @JvmField
    internal val ethernetByNetwork = ConcurrentHashMap<Network, Boolean>()

    private var cb: NetworkChangeCallback? = null
    private var monitorJob: Job? = null
    internal var config: ArgusEndpointConfig = ArgusEndpointConfig()
    private var manualHostOverride: String? = null

    fun refreshEndpoint() {
        // Each refresh cancels the previous resolve first, so an older resolve cannot overwrite
        // the endpoint published below.
        monitorJob?.cancel()
        val best = ethernetByNetwork.entries.firstOrNull { it.value }
            ?: ethernetByNetwork.entries.firstOrNull()

        // With no known network, unbind and publish the override or fallback as non-Ethernet and
        // unbound.
        if (best == null) {
            try { cm.bindProcessToNetwork(null) } catch (_: Exception) {}
            endpointState.value = ResolvedGsEndpoint(
                manualHostOverride ?: config.fallbackGsHost,
                config.httpPort,
                false,
                false,
            )
            return
        }

        val network = best.key
        val isEthernet = best.value

        // A failed bind counts as unbound rather than aborting the refresh.
        val bound = try {
            cm.bindProcessToNetwork(network)
        } catch (_: Exception) { false }

        // A manual host skips discovery but still reports the chosen network's transport and
        // binding.
        manualHostOverride?.let { host ->
            endpointState.value = ResolvedGsEndpoint(host, config.httpPort, isEthernet, bound)
            return
        }

        val linkProperties = cm.getLinkProperties(network)
        val routeGatewayHosts = linkProperties
            ?.routes
            ?.mapNotNull { route ->
                route.gateway
                    ?.let { it as? Inet4Address }
                    ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress }
                    ?.hostAddress
            }
            ?: emptyList()
        val activeNetworkHosts = linkProperties
            ?.linkAddresses
            ?.mapNotNull { linkAddress ->
                linkAddress.address
                    ?.let { it as? Inet4Address }
                    ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress }
                    ?.hostAddress
            }
            .orEmpty()

        // Order sets priority: route gateways, then guessed gateways, then fallback; distinct
        // keeps first occurrences.
        val candidates = mutableListOf<String>().apply {
            addAll(routeGatewayHosts.filter { isRoutableIpv4Gateway(it) })
            addAll(activeNetworkHosts.mapNotNull { ip ->
                guessDefaultGatewayFromLinkAddress(ip)?.takeIf { it != ip }
            })
            if (config.fallbackGsHost.isNotBlank()) add(config.fallbackGsHost.trim())
        }.distinct()

        monitorJob = scope.launch {
            ResolveGsEndpoint(candidates, this@NetworkGsMonitor, isEthernet, bound).resolve()
        }
    }

    /** True for a well-formed dotted IPv4 address that is not 0.0.0.0. */
    private fun isRoutableIpv4Gateway(ip: String): Boolean {
        val parts = ip.trim().split(".")
        if (parts.size != 4) return false
        // A non-numeric part returns false from the whole function, not just the lambda.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        return octets.any { it != 0 }
    }

    /** Assumes a /24 subnet and returns its ".1" address, or null for invalid, loopback or 0.x addresses. */
    private fun guessDefaultGatewayFromLinkAddress(ipv4: String): String? {
        val parts = ipv4.trim().split(".")
        if (parts.size != 4) return null
        // A non-numeric part returns null from the whole function.
        val octets = parts.map { it.toIntOrNull() ?: return null }
        if (octets.any { it !in 0..255 }) return null
        if (octets[0] == 127 || octets[0] == 0) return null
        return "${octets[0]}.${octets[1]}.${octets[2]}.1"
    }

    /**
     * Stopping first drops the old callback, job and networks before the new config applies.
     */
    override fun start(config: ArgusEndpointConfig) = stop().let {
        this.config = config
        manualHostOverride = (prefs.getString(PREF_MANUAL_HOST, null) ?: config.manualGsHostOverride)?.takeIf { it.isNotBlank() }

        // Publishes an endpoint at once, before any network is reported.
        endpointState.value = ResolvedGsEndpoint(
            manualHostOverride ?: config.fallbackGsHost,
            config.httpPort,
        )

        // Matches Wi-Fi or Ethernet; removing INTERNET lets networks without internet access
        // match.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        cb = NetworkChangeCallback(this)
        try {
            cm.registerNetworkCallback(request, cb!!)
        } catch (_: SecurityException) {
            // Without permission to watch networks, the initial endpoint is kept
        }
    }

    override fun stop() {
        monitorJob?.cancel()
        monitorJob = null
        cb?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        cb = null
        ethernetByNetwork.clear()
        try { cm.bindProcessToNetwork(null) } catch (_: Exception) {}
    }

    override fun updateManualOverride(manualOverride: String?) {
        // A blank override counts as none; the refresh applies the change immediately.
        manualHostOverride = manualOverride?.trim()?.takeIf { it.isNotEmpty() }
        // A null value removes the key, so clearing the override also clears the setting.
        prefs.edit().putString(PREF_MANUAL_HOST, manualHostOverride).apply()
        refreshEndpoint()
    }

    private companion object {
        const val PREF_MANUAL_HOST = "gs_manual_host"
    }
}
