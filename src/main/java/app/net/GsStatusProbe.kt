/*
 * Checks whether a host answers GET /api/status on the given port with HTTP 200 and a body
 * containing both "role" and "rf_stats". Any exception, including a timeout, gives false.
 */
package app.net

import java.net.HttpURLConnection
import java.net.URL

class GsStatusProbe(
    private val host: String,
    private val port: Int,
    private val timeoutMs: Int,
) {
    suspend fun probe(): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("http://$host:$port/api/status").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                useCaches = false
                setRequestProperty("Connection", "close")
            }
            // Returning here still runs the finally block, so the connection is disconnected on
            // every path.
            if (connection.responseCode != 200) return false
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            body.contains("\"role\"") && body.contains("\"rf_stats\"")
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }
}
