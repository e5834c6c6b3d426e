package app.gcs.control

import com.selrovex.gcs.core.contract.A1ControlRepository
import com.selrovex.gcs.core.contract.AirSdRecMode
import com.selrovex.gcs.core.contract.LinkTelemetry
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint
import com.selrovex.gcs.core.contract.RfLinkParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class GsControlRepository(
    enableAppOsdTakeover: Boolean,
) : A1ControlRepository {
    private val ioDispatcher = Dispatchers.IO
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val initialBackoffMs = 500L
    private val maxBackoffMs = 1500L
    private val httpTimeoutMs = 800
    private val commandTimeoutMs = 3_000L

    private var endpointJob: Job? = null
    private var pendingJob: Job? = null
    @Volatile
    private var endpoint: ResolvedGsEndpoint = ResolvedGsEndpoint()
    @Volatile
    private var videoConfig: TxVideoConfigSnapshot? = null
    // Time of the last tx_video change, recorded before the command is sent.
    @Volatile
    private var lastTxUpdateMs = 0L

    private val telemetryState = MutableStateFlow(LinkTelemetry())
    override val telemetry: StateFlow<LinkTelemetry> = telemetryState.asStateFlow()
    private val appOsdTakeoverState = MutableStateFlow(enableAppOsdTakeover)
    override val appOsdTakeoverEnabled: StateFlow<Boolean> = appOsdTakeoverState.asStateFlow()

    // Serializes commands so requests to the ground station don't overlap.
    private val txMutex = Mutex()

    override fun bindEndpoint(endpointFlow: StateFlow<ResolvedGsEndpoint>) {
        // Cancels any earlier collector first, so only one endpoint flow ever drives this
        // repository.
        stop()
        endpointJob = scope.launch {
            // collectLatest cancels a still-running takeover push when a newer endpoint arrives,
            // so only the latest endpoint's request finishes.
            endpointFlow.collectLatest { resolved ->
                endpoint = resolved

                // The takeover is pushed only once a ground-station host is known and recording or
                // takeover is wanted. A recording-only endpoint sends a disabled takeover.
                if (resolved.hasGsHost && (resolved.wantsRxRecording || resolved.wantsAirTakeover)) {
                    setAppOsdTakeover(resolved.wantsAirTakeover)
                }
            }
        }
    }

    override suspend fun triggerPairing(): Result<Unit> {
        return postCommand("/api/pair", "{}")
    }

    override suspend fun syncUtcTime(utcMs: Long): Result<Unit> {
        return postCommand("/api/time", JSONObject().put("utc_ms", utcMs).toString())
    }

    override suspend fun bindVideoTargetToSelf(): Result<Unit> {
        val result = postCommand("/api/rx_local", JSONObject().put("gs_video_dst", "auto").toString())
        if (result.isSuccess) {
            telemetryState.value = telemetryState.value.copy(
                videoTargetResolved = "auto",
            )
        }
        return result
    }

    override suspend fun setAirSdRecMode(mode: AirSdRecMode): Result<Unit> {
        val result = postCommand(
            "/api/tx_video",
            JSONObject().put("rec_mode", mode.wireValue).toString(),
        )
        if (result.isSuccess) {
            telemetryState.value = telemetryState.value.copy(
                txRecMode = mode.wireValue,
            )
            // Only an existing snapshot is updated. A null snapshot stays null.
            videoConfig = videoConfig?.copy(recMode = mode.wireValue)
        }
        return result
    }

    override suspend fun setAppOsdTakeover(enabled: Boolean): Result<Unit> {
        // The flow changes before the request is sent and is not rolled back if the request fails.
        appOsdTakeoverState.value = enabled
        return setTxVideo(enabled)
    }

    private suspend fun setTxVideo(enabled: Boolean): Result<Unit> {
        lastTxUpdateMs = System.currentTimeMillis()
        val config = videoConfig
        // Prefers the cached snapshot's mode and falls back to the last mode reported in
        // telemetry.
        var recMode = config?.recMode
            ?: telemetryState.value.txRecMode

        // While the app takes over the OSD, the air unit's own OSD is switched off.
        val osdMode = if (enabled) "off" else "auto"
        val osdLink = if (enabled) 0 else 1
        // Recording falls back from "osd" to "clean" while the takeover is on.
        if (enabled && recMode == "osd") {
            recMode = "clean"
        }
        // The known video settings are sent along with the OSD fields.
        val payload = JSONObject().apply {
            // With no snapshot, only the OSD fields (and rec_mode when enabled) are sent. The
            // snapshot then stays null.
            config?.let {
                put("video_source", it.videoSource)
                put("video_codec", it.videoCodec)
                put("video_width", it.videoWidth)
                put("video_height", it.videoHeight)
                put("video_fps", it.videoFps)
                put("video_bitrate_kbps", it.videoBitrateKbps)
                put("video_gop", it.videoGop)
                put("video_slice_bytes", it.videoSliceBytes)
                put("ipc_rtsp_url", it.ipcRtspUrl)
                put("alink_enable", it.alinkEnable)
                put("alink_min_kbps", it.alinkMinKbps)
                put("alink_max_kbps", it.alinkMaxKbps)
                put("rec_bitrate_kbps", it.recBitrateKbps)
            }
            put("osd_mode", osdMode)
            put("osd_link", osdLink)
            // rec_mode is sent only while taking over. Disabling leaves the air unit's recording
            // mode unchanged.
            if (enabled) put("rec_mode", recMode)
        }
        val result = postCommand("/api/tx_video", payload.toString())
        if (result.isSuccess) {
            telemetryState.value = telemetryState.value.copy(
                txRecMode = if (enabled) recMode else telemetryState.value.txRecMode,
                txOsdMode = osdMode,
                txOsdLink = osdLink,
            )
            videoConfig = config?.copy(
                osdMode = osdMode,
                osdLink = osdLink,
                recMode = if (enabled) recMode else config.recMode,
            )
        }
        return result
    }

    override suspend fun setRfLink(params: RfLinkParams): Result<Unit> {
        val payload = JSONObject()
            .put("channel", params.channel)
            .put("bandwidth", params.bandwidth)
            .put("mcs_index", params.mcsIndex)
            .put("fec_k", params.fecK)
            .put("fec_n", params.fecN)
            .put("stbc", params.stbc)
            .put("ldpc", params.ldpc)
        return postCommand("/api/rf_link", payload.toString())
    }

    override suspend fun setTxPower(target: String, txPowerMbm: Int): Result<Unit> {
        val payload = JSONObject()
            .put("target", target)
            .put("tx_power_mbm", txPowerMbm)
        return postCommand("/api/tx_power", payload.toString())
    }

    /**
     * The scope itself stays alive, so bindEndpoint can start a new collector after this.
     */
    override fun stop() {
        pendingJob?.cancel()
        pendingJob = null
        endpointJob?.cancel()
        endpointJob = null
    }

    private suspend fun postCommand(path: String, payload: String): Result<Unit> {
        // Commands run one at a time on the IO dispatcher.
        return txMutex.withLock {
            withContext(ioDispatcher) {
                // The endpoint is read at send time, so a command queued behind the lock goes to
                // whichever endpoint is current by then.
                runCatching { postJson(endpoint, path, payload) }
            }
        }
    }

    private fun fetchStatus(endpoint: ResolvedGsEndpoint): String {
        val connection = (URL("http://${endpoint.gsHost}:${endpoint.httpPort}/api/status").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = httpTimeoutMs
            readTimeout = httpTimeoutMs
            useCaches = false
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Connection", "close")
        }
        try {
            val status = connection.responseCode
            // On error the error stream may be null. The body is then empty and reported as "empty
            // response".
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            // Only 2xx counts as success. Redirects and other codes raise an IOException that
            // carries the server's message.
            if (status !in 200..299) {
                throw IOException("HTTP $status on GET /api/status: ${errorMessageOf(body)}")
            }
            return body
        } finally {
            connection.disconnect()
        }
    }

    private fun postJson(endpoint: ResolvedGsEndpoint, path: String, payload: String) {
        // The body is sent as UTF-8 with a fixed Content-Length.
        val bytes = payload.toByteArray(Charsets.UTF_8)
        val connection = (URL("http://${endpoint.gsHost}:${endpoint.httpPort}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = httpTimeoutMs
            readTimeout = httpTimeoutMs
            useCaches = false
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Connection", "close")
            // The fixed length is set before the body is written, so the request body is not
            // chunked.
            setFixedLengthStreamingMode(bytes.size)
        }
        try {
            connection.outputStream.use {
                it.write(bytes)
                it.flush()
            }
            val status = connection.responseCode
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299) {
                throw IOException("HTTP $status on POST $path: ${errorMessageOf(body)}")
            }
        } finally {
            connection.disconnect()
        }
    }

    private data class TxVideoConfigSnapshot(
        val videoWidth: Int,
        val videoHeight: Int,
        val videoFps: Int,
        val videoBitrateKbps: Int,
        val videoGop: Int,
        val videoSliceBytes: Int,
        val alinkEnable: Boolean,
        val alinkMinKbps: Int,
        val alinkMaxKbps: Int,
        val recBitrateKbps: Int,
        val videoSource: String,
        val videoCodec: String,
        val ipcRtspUrl: String,
        val recMode: String,
        val osdMode: String,
        val osdLink: Int,
    )

    private fun errorMessageOf(body: String): String {
        if (body.isBlank()) return "empty response"
        return runCatching {
            val json = JSONObject(body)
            // Uses "error" if it is present and non-empty, then "msg", then the raw body. A body
            // that is not JSON is returned as-is.
            json.optString("error").ifEmpty { json.optString("msg", body) }
        }.getOrElse { body }
    }
}
