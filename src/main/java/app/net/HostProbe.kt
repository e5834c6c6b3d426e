/*
 * Runs one status probe on the IO dispatcher and pairs its result with the host, so callers can
 * map successes back to hosts.
 */
package app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HostProbe(
    private val host: String,
    private val port: Int,
    private val timeoutMs: Int,
) {
    suspend fun probe(): Pair<String, Boolean> {
        val ok = withContext(Dispatchers.IO) {
            GsStatusProbe(host, port, timeoutMs).probe()
        }
        return Pair(host, ok)
    }
}
