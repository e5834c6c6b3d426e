/*
 * Probes all hosts concurrently on the IO dispatcher and returns the first listed host that
 * answered, or null when none did or the list is empty.
 */
package app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class FirstReachableHost(
    private val hosts: List<String>,
    private val port: Int,
    private val timeoutMs: Int,
) {
    suspend fun CoroutineScope.find(): String? {
        if (hosts.isEmpty()) return null
        // awaitAll waits for every probe, so list order decides the winner: if hosts a and b both
        // succeed, a is returned even when b answered first.
        return hosts
            .map { host ->
                async(Dispatchers.IO) {
                    HostProbe(host, port, timeoutMs).probe()
                }
            }
            .awaitAll()
            .firstOrNull { it.second }
            ?.first
    }
}
