package app.gcs.control

import app.ui.compat.CompatHelper
import com.selrovex.gcs.core.contract.A1ControlRepository
import com.selrovex.gcs.core.contract.AirSdRecMode
import com.selrovex.gcs.core.contract.LinkTelemetry
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint
import com.selrovex.gcs.core.contract.RfLinkParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * enableAppOsdTakeover only seeds the takeover flow. Every later change goes through
 * setAppOsdTakeover.
 */
class GsControlRepository(
    enableAppOsdTakeover: Boolean,
) : A1ControlRepository {
    private val ioDispatcher = Dispatchers.IO
    /**
     * With a SupervisorJob, a failing child does not cancel the scope. stop cancels only the jobs
     * and never the scope, so the repository can be bound again.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val initialBackoffMs = 500L
    /**
     * Failed polls wait 500, then 1000, then 1500 ms, and stay at 1500 ms, because 1000 × 2 = 2000
     * is capped.
     */
    private val maxBackoffMs = 1500L
    /**
     * Applied separately as the connect timeout and the read timeout of each request, in
     * milliseconds.
     */
    private val httpTimeoutMs = 800
    /**
     * Used only as the window in which polled tx fields are ignored after a tx_video command. It
     * is never used as a request timeout.
     */
    private val commandTimeoutMs = 3_000L
    private val pollIntervalMs = 1_000L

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

    /**
     * Calling stop first leaves only one collector. collectLatest cancels the endless pollStatus
     * of the previous endpoint when a new one arrives; without that, later values would never be
     * handled.
     */
    override fun bindEndpoint(endpointFlow: StateFlow<ResolvedGsEndpoint>) {
        stop()
        endpointJob = scope.launch {
            endpointFlow.collectLatest { resolved ->
                endpoint = resolved
                pollStatus(resolved)
            }
        }
    }

    /**
     * Polls the status of one endpoint until cancelled. The takeover wish is pushed once, after the
     * first status, so the push carries the air unit's real recording mode and video settings.
     */
    private suspend fun pollStatus(resolved: ResolvedGsEndpoint) {
        var backoffMs = initialBackoffMs
        var takeoverPushed = false
        while (true) {
            // Any exception from the request or from parsing becomes null and is treated as
            // unreachable.
            val parsed = runCatching { CompatHelper.parseStatus(fetchStatus(resolved), resolved.gsHost) }
                .getOrNull()
            if (parsed == null) {
                // Only the host and reachability change here. The other telemetry fields keep
                // their last values.
                telemetryState.update { it.copy(gsHost = resolved.gsHost, gsReachable = false) }
                delay(backoffMs)
                backoffMs = (backoffMs * 2).coerceAtMost(maxBackoffMs)
                continue
            }
            // Resetting after a success makes the next outage start again at 500 ms.
            backoffMs = initialBackoffMs
            // A status read soon after a tx_video command may predate it, so the command's tx
            // fields are kept until commandTimeoutMs has passed.
            val keepTx = System.currentTimeMillis() - lastTxUpdateMs < commandTimeoutMs
            telemetryState.update {
                if (keepTx) {
                    parsed.telemetry.copy(txRecMode = it.txRecMode, airOsdMode = it.airOsdMode, airOsdLink = it.airOsdLink)
                } else {
                    parsed.telemetry
                }
            }
            // The snapshot is left alone inside the window for the same reason, so the command's
            // values survive.
            if (!keepTx) videoConfig = parsed.txVideoConfig
            // The flag is local to this call, so each new endpoint gets one push. The push
            // suspends this loop until the lock and the POST finish, and its Result is not
            // checked.
            if (!takeoverPushed) {
                takeoverPushed = true
                setAppOsdTakeover(appOsdTakeoverState.value)
            }
            delay(pollIntervalMs)
        }
    }

    override suspend fun triggerPairing(): Result<Unit> {
        // Pairing sends an empty JSON object as the body.
        return postCommand("/api/pair", "{}")
    }

    override suspend fun syncUtcTime(utcMs: Long): Result<Unit> {
        return postCommand("/api/time", JSONObject().put("utc_ms", utcMs).toString())
    }

    override suspend fun bindVideoTargetToSelf(): Result<Unit> {
        // gsVideoDst is changed locally only after a successful POST.
        val result = postCommand("/api/rx_local", JSONObject().put("gs_video_dst", "auto").toString())
        if (result.isSuccess) {
            telemetryState.update { it.copy(
                gsVideoDst = "auto",
            ) }
        }
        return result
    }

    /**
     * The status poll gives the final word on the mode once the tx window has passed.
     */
    override suspend fun setAirSdRecMode(mode: AirSdRecMode): Result<Unit> {
        // The new mode is stored before the command lock is released, so a takeover queued
        // behind this command sends and keeps it.
        return postCommand(
            "/api/tx_video",
            JSONObject().put("rec_mode", mode.wireValue).toString(),
        ) {
            telemetryState.update { it.copy(
                txRecMode = mode.wireValue,
            ) }
            videoConfig = videoConfig?.let { TxVideoConfigSnapshot.copy(it, "", 0, mode.wireValue, 768) }
        }
    }

    override suspend fun setAppOsdTakeover(enabled: Boolean): Result<Unit> {
        // The wish is stored before sending, even if the POST then fails, so the next pollStatus
        // on a bound endpoint pushes it again.
        appOsdTakeoverState.value = enabled
        return setTxVideo(enabled)
    }

    /**
     * Example: with enabled=true and a recMode of "osd", it sends osd_mode "off", osd_link 0 and
     * rec_mode "clean". With enabled=false, it sends "auto" and 1 and no rec_mode key, and
     * txRecMode stays unchanged locally.
     */
    private suspend fun setTxVideo(enabled: Boolean): Result<Unit> = txMutex.withLock {
        // The snapshot and mode are read under the command lock, so a command queued behind
        // another one sends and keeps what that one left.
        lastTxUpdateMs = System.currentTimeMillis()
        val config = videoConfig
        // The snapshot's mode is preferred, and the polled telemetry is used only when no snapshot
        // exists.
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
            if (enabled) put("rec_mode", recMode)
        }
        // A non-2xx reply is thrown as an IOException inside postJson and becomes a failed Result
        // here.
        val result = withContext(ioDispatcher) { runCatching { postJson(endpoint, "/api/tx_video", payload.toString()) } }
        if (result.isSuccess) {
            telemetryState.update { it.copy(
                txRecMode = if (enabled) recMode else it.txRecMode,
                airOsdMode = osdMode,
                airOsdLink = osdLink,
            ) }
            // When a snapshot exists, it takes the sent OSD fields and, only if enabled, the sent
            // recording mode.
            videoConfig = config?.let { TxVideoConfigSnapshot.copy(it, osdMode, osdLink, if (enabled) recMode else it.recMode, 0) }
        }
        result
    }

    override suspend fun setRfLink(params: RfLinkParams): Result<Unit> {
        // The fields are mapped to snake_case keys. Nothing is updated locally, so the change
        // shows only through later status polls.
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

    /**
     * Like setRfLink, this leaves telemetry to the next poll.
     */
    override suspend fun setTxPower(target: String, txPowerMbm: Int): Result<Unit> {
        val payload = JSONObject()
            .put("target", target)
            .put("tx_power_mbm", txPowerMbm)
        return postCommand("/api/tx_power", payload.toString())
    }

    /**
     * Commands already started by callers are not cancelled, because they run in the caller's
     * coroutine.
     */
    override fun stop() {
        pendingJob?.cancel()
        pendingJob = null
        endpointJob?.cancel()
        endpointJob = null
    }

    /**
     * The endpoint is read only after the lock is taken, so a queued command goes to the endpoint
     * that is current when it runs.
     */
    private suspend fun postCommand(path: String, payload: String, onSuccess: () -> Unit = {}): Result<Unit> {
        // Commands run one at a time on the IO dispatcher; onSuccess runs before the lock is released.
        return txMutex.withLock {
            withContext(ioDispatcher) {
                runCatching { postJson(endpoint, path, payload) }
            }.onSuccess { onSuccess() }
        }
    }

    private fun fetchStatus(endpoint: ResolvedGsEndpoint): String {
        // The URL is built from the endpoint's host and port on each request, with no connection
        // reuse.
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
            // On a non-2xx status the error body is read so its message can go into the exception.
            // A null stream ends as an empty string.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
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
        // Same URL shape as fetchStatus, with the path appended.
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
            // The length is the UTF-8 byte count, not the string length. For example, "é" is 1
            // character but 2 bytes.
            setFixedLengthStreamingMode(bytes.size)
        }
        try {
            connection.outputStream.use {
                it.write(bytes)
                it.flush()
            }
            // Reading responseCode after the write completes the request. Network failures surface
            // here or at the write, as exceptions.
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

    /**
     * Example: {"error":"busy"} gives "busy", {"msg":"x"} gives "x", and {"ok":false} or a body
     * that is not JSON gives the whole body. optString returns "" for a missing key, which is why
     * ifEmpty falls back.
     */
    private fun errorMessageOf(body: String): String {
        if (body.isBlank()) return "empty response"
        return runCatching {
            val json = JSONObject(body)
            json.optString("error").ifEmpty { json.optString("msg", body) }
        }.getOrElse { body }
    }

    // Java-callable names for the suspend functions above, called by the compiled-form
    // *Continuation classes of this package. Like the compiled functions, each returns
    // COROUTINE_SUSPENDED or the unboxed outcome.
    @JvmName("triggerPairing")
    internal suspend fun triggerPairingFromJava(): Result<Unit> = triggerPairing()

    @JvmName("syncUtcTime")
    internal suspend fun syncUtcTimeFromJava(utcMs: Long): Result<Unit> = syncUtcTime(utcMs)

    @JvmName("bindVideoTargetToSelf")
    internal suspend fun bindVideoTargetToSelfFromJava(): Result<Unit> = bindVideoTargetToSelf()

    @JvmName("setAirSdRecMode")
    internal suspend fun setAirSdRecModeFromJava(mode: AirSdRecMode): Result<Unit> = setAirSdRecMode(mode)

    @JvmName("setAppOsdTakeover")
    internal suspend fun setAppOsdTakeoverFromJava(enabled: Boolean): Result<Unit> = setAppOsdTakeover(enabled)

    @JvmName("setTxVideo")
    internal suspend fun setTxVideoFromJava(enabled: Boolean): Result<Unit> = setTxVideo(enabled)

    @JvmName("setRfLink")
    internal suspend fun setRfLinkFromJava(params: RfLinkParams): Result<Unit> = setRfLink(params)

    @JvmName("setTxPower")
    internal suspend fun setTxPowerFromJava(target: String, txPowerMbm: Int): Result<Unit> = setTxPower(target, txPowerMbm)

    @JvmName("postCommand")
    internal suspend fun postCommandFromJava(path: String, payload: String): Result<Unit> = postCommand(path, payload)

    companion object {
        /** Boxes an unboxed outcome into a kotlin.Result, as the compiled continuations do. */
        @JvmStatic
        fun boxResult(value: Any?): Any = Result.success(value)

        // Reads the volatile field, so it returns the latest endpoint stored by the collector.
        @JvmStatic
        fun endpointOf(repository: GsControlRepository): ResolvedGsEndpoint = repository.endpoint

        // Calls the instance postJson directly, without taking txMutex, so these calls can overlap
        // queued commands.
        @JvmStatic
        fun postJson(repository: GsControlRepository, endpoint: ResolvedGsEndpoint, path: String, payload: String) =
            repository.postJson(endpoint, path, payload)
    }
}
