/*
 * Drives the app's GS control client over real HTTP against an in-process server on the loopback
 * interface, and checks both what reaches the server and what the client makes of its answers. The
 * nested server returns one JSON status object to every GET. It merges POSTs to the video and
 * local-receiver paths into that object, so later polls reflect accepted changes. Each test first
 * runs startApp, which starts the network monitor, binds the control repository to its endpoint
 * and waits for a reachable status. The tests then call repository methods and read the queued
 * POSTs with next.
 */
package app.gcs.control

import app.container.AppContainer
import app.net.NetworkGsMonitor
import com.selrovex.gcs.AppStartTest
import com.selrovex.gcs.ArgusApp
import com.selrovex.gcs.core.contract.AirSdRecMode
import com.selrovex.gcs.core.contract.ArgusEndpointConfig
import com.selrovex.gcs.core.contract.LinkTelemetry
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint
import com.selrovex.gcs.core.contract.RfLinkParams
import com.selrovex.gcs.core.contract.VideoCodecType
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The GS client against a loopback GS stand-in that records what the app sends. */
@RunWith(RobolectricTestRunner::class)
class GsControlTest {

    /** Answers GET /api/status from its state, merges tx_video / rx_local bodies, records POSTs. */
    private class Gs : AutoCloseable {
        /**
         * Every non-GET request is queued here as (path, body) in arrival order; next drains it,
         * so a POST that next skips is gone for later calls.
         */
        val posts = LinkedBlockingQueue<Pair<String, String>>()
        /**
         * Holds the wall-clock arrival time of each GET; the back-off test measures the spacing
         * between polls from it.
         */
        val statusTimes = CopyOnWriteArrayList<Long>()
        /**
         * This is the live status document, seeded from STATUS and changed by accepted POSTs; both
         * reads and merges lock on it.
         */
        val state = JSONObject(STATUS)
        /**
         * This status code is returned to every GET; a test sets it to 503 to make the GS look
         * down while the body stays valid JSON.
         */
        @Volatile var statusCode = 200
        /**
         * When set, this is sent verbatim instead of the state document, so the client receives a
         * body that is not JSON.
         */
        @Volatile var rawStatus: String? = null
        /**
         * This delay applies after a POST is recorded and before it is answered, so a test can
         * hold one request in flight while it issues another.
         */
        @Volatile var postDelayMs = 0L
        /**
         * Holds per-path failures as (status code, body); a matching POST is still recorded but is
         * answered with the failure and not merged. It is guarded by its own monitor.
         */
        val errors = HashMap<String, Pair<Int, String>>()
        /**
         * Port 0 lets the system choose a free loopback port; port reads the one actually bound,
         * and that value feeds the endpoint config.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val port get() = server.address.port

        init {
            // A single handler serves all paths, and the GET branch ignores the path, so any GET
            // returns the status.
            server.createContext("/") { ex ->
                val path = ex.requestURI.path
                val body = ex.requestBody.readBytes().decodeToString()
                var code = 200
                var answer = "{}"
                if (ex.requestMethod == "GET") {
                    statusTimes.add(System.currentTimeMillis())
                    code = statusCode
                    // The document is serialized under the state lock, so a merge is never seen
                    // half-applied.
                    answer = rawStatus ?: synchronized(state) { state.toString() }
                } else {
                    posts.add(path to body)
                    // The sleep comes after the POST is queued, so next can already see a request
                    // whose reply is still pending.
                    Thread.sleep(postDelayMs)
                    val err = synchronized(errors) { errors[path] }
                    if (err != null) {
                        code = err.first; answer = err.second
                    } else if (path == "/api/tx_video" || path == "/api/rx_local") {
                        // A body sent to rx_local goes into rx_config and one sent to tx_video
                        // into tx_config, and each top-level key overwrites the same key there.
                        // For example, rec_mode clean replaces the osd in tx_config.
                        val target = state.getJSONObject(if (path == "/api/rx_local") "rx_config" else "tx_config")
                        synchronized(state) { JSONObject(body).let { b -> b.keys().forEach { target.put(it, b.get(it)) } } }
                    }
                }
                val bytes = answer.toByteArray()
                // A length of -1 tells HttpServer that no body follows, so an empty answer such as
                // the 503 for /api/time reaches the client with no body at all.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
                ex.close()
            }
            server.start()
        }

        /** The next POST to [path] (others are skipped), as its JSON body. */
        fun next(path: String): JSONObject {
            // next gives up after five seconds and polls in 100 ms slices, so the deadline is
            // still checked when nothing arrives.
            val deadline = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < deadline) {
                // POSTs to other paths are consumed and dropped here, so each test must read paths
                // in the order in which they are sent.
                val (p, body) = posts.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (p == path) return JSONObject(body)
            }
            throw AssertionError("no POST $path")
        }

        /**
         * Stopping with a delay of 0 closes the port at once, so later requests fail to connect,
         * as the last error test needs.
         */
        override fun close() = server.stop(0)
    }

    private val app = RuntimeEnvironment.getApplication() as ArgusApp
    private val container: AppContainer = app.appContainer
    private val gs = Gs()
    /**
     * Only the HTTP port is set, to this instance's server; every other endpoint setting keeps its
     * default.
     */
    private val config = ArgusEndpointConfig(httpPort = gs.port)
    private val repo get() = container.controlRepository

    @After
    fun tearDown() {
        // The polling components are stopped before the server is closed.
        container.controlRepository.stop()
        container.networkMonitor.stop()
        gs.close()
    }

    /** As MainActivity.onStart joins them, with the GS address setting on this machine. */
    private fun startApp() {
        // After this call and start, the monitor resolves the loopback host with the server's
        // port, as the first test asserts.
        AppStartTest.pointAtLoopback()
        container.networkMonitor.start(config)
        // The repository receives the monitor's activeEndpoint holder itself, not its current
        // value.
        container.controlRepository.bindEndpoint(container.networkMonitor.activeEndpoint)
        // This blocks until the first successful status poll, which is also what triggers the
        // one-time takeover push.
        awaitTelemetry { it.gsReachable }
    }

    /**
     * Polls the telemetry every 20 ms and returns the first snapshot that satisfies ok. After ms
     * milliseconds it fails and puts the last snapshot in the message.
     */
    private fun awaitTelemetry(ms: Long = 5_000, ok: (LinkTelemetry) -> Boolean): LinkTelemetry {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            repo.telemetry.value.let { if (ok(it)) return it }
            Thread.sleep(20)
        }
        throw AssertionError("telemetry never matched: ${repo.telemetry.value}")
    }

    @Test
    fun endpointComesFromTheSavedSettingAndAnEnteredAddressIsKept() {
        AppStartTest.pointAtLoopback()
        container.networkMonitor.start(config)
        // With no address entered, the endpoint is the loopback host with the configured port.
        assertEquals(ResolvedGsEndpoint("127.0.0.1", gs.port), container.networkMonitor.activeEndpoint.value)

        // Surrounding spaces are trimmed before the address is used.
        container.networkMonitor.updateManualOverride(" localhost ")
        assertEquals("localhost", container.networkMonitor.activeEndpoint.value.gsHost)
        // A second monitor built from the same application picks up the entered address, so the
        // address is persisted and not only held in memory.
        val restarted = NetworkGsMonitor(app)
        restarted.start(config)
        assertEquals(ResolvedGsEndpoint("localhost", gs.port), restarted.activeEndpoint.value)

        container.networkMonitor.updateManualOverride("")
        // An empty entry removes the stored key instead of saving a blank host.
        assertFalse(app.getSharedPreferences("argus_ui_prefs", 0).contains("gs_manual_host"))
        // Fallback set to loopback here so that a cleared setting is visible without any GS address.
        restarted.start(config.copy(fallbackGsHost = "127.0.0.1"))
        assertEquals("127.0.0.1", restarted.activeEndpoint.value.gsHost)
        restarted.stop()
    }

    @Test
    fun statusPollingFillsTelemetryAndTheVideoSnapshot() {
        startApp()
        val t = repo.telemetry.value
        assertEquals("127.0.0.1", t.gsHost)
        assertEquals(listOf("rx", "rx-1.4", "tx-1.3", true), listOf(t.role, t.rxFwVersion, t.txFwVersion, t.txOnline))
        assertEquals(listOf(-48, 21, true, -55, 17, false, 12), listOf(t.ant0Rssi, t.ant0Snr, t.ant0Valid, t.ant1Rssi, t.ant1Snr, t.ant1Valid, t.snrMarginDb))
        assertEquals(listOf(7800, 8100, 59), listOf(t.rxKbps, t.txKbps, t.txFps))
        assertEquals(listOf(31L, 4L), listOf(t.fecRecovered, t.packetsLost))
        // rx_soc_temp arrives as the string NaN and shows as 0, while tx_soc_temp keeps its
        // fraction.
        assertEquals(listOf(149, "20MHz", 1700, 61.5f, 0f), listOf(t.channel, t.bandwidth, t.txPowerActualMbm, t.txSocTempC, t.rxSocTempC))
        assertEquals(listOf(true, 45, 3), listOf(t.pairingActive, t.pairingSecLeft, t.pendingRollbackSec))
        assertEquals(listOf(5700, 5704, 15550, 15560, "10.0.0.9", "clean"),
            listOf(t.primaryVideoPort, t.secondaryVideoPort, t.uart1TcpPort, t.uart2TcpPort, t.gsVideoDst, t.rxRecMode))
        // The status gives the codec as H.264, and telemetry holds it as the enum value H264.
        assertEquals(listOf("imx415", VideoCodecType.H264), listOf(t.videoSource, t.videoCodec))

        // The takeover wish goes out once, after the first status, carrying the GS's own video
        // settings (the snapshot) and its recording mode ("osd" turns into "clean").
        val push = gs.next("/api/tx_video")
        // Expected values come from a fresh parse of STATUS, not from gs.state, because the push
        // itself has already changed gs.state.
        val tx = JSONObject(STATUS).getJSONObject("tx_config")
        for (key in listOf("video_source", "video_codec", "video_width", "video_height", "video_fps",
            "video_bitrate_kbps", "video_gop", "video_slice_bytes", "ipc_rtsp_url", "alink_enable",
            "alink_min_kbps", "alink_max_kbps", "rec_bitrate_kbps")) {
            // Values are compared through toString, so a number parsed as a different numeric type
            // still matches.
            assertEquals(key, tx.get(key).toString(), push.get(key).toString())
        }
        assertEquals(listOf("off", 0, "clean"), listOf(push.get("osd_mode"), push.get("osd_link"), push.get("rec_mode")))
        // This waits until telemetry reports the new recording mode and then checks the OSD fields
        // of that same snapshot.
        val after = awaitTelemetry { it.txRecMode == "clean" }
        assertEquals(listOf("off", 0), listOf(after.airOsdMode, after.airOsdLink))
        // 1.5 s with no second tx_video POST shows that the push is not repeated on later polls.
        Thread.sleep(1_500)
        assertTrue("pushed once per endpoint", gs.posts.none { it.first == "/api/tx_video" })
    }

    @Test
    fun gsDownShowsUnreachableAndBacksOff() {
        startApp()
        gs.statusCode = 503
        val down = awaitTelemetry { !it.gsReachable }
        assertEquals("127.0.0.1", down.gsHost)
        // This is the index of the last status request seen so far, which starts the measured
        // series.
        val from = gs.statusTimes.size - 1
        val deadline = System.currentTimeMillis() + 10_000
        // Five timestamps give four gaps, and the loop waits up to 10 s for them.
        while (gs.statusTimes.size < from + 5 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val times = gs.statusTimes.subList(from, from + 5)
        val gaps = times.zipWithNext { a, b -> b - a }
        // 500, 1000, 1500, then capped at 1500 ms.
        assertTrue("$gaps", gaps[0] >= 480 && gaps[1] >= 980 && gaps[2] >= 1480 && gaps[3] >= 1480)
        // The upper bounds keep the first gap below the second step and the last gap within a
        // second of the cap.
        assertTrue("$gaps", gaps[0] < 950 && gaps[3] < 2500)

        gs.statusCode = 200
        awaitTelemetry { it.gsReachable }
        // A status body that is not JSON counts as a GS that does not answer.
        gs.rawStatus = "<html>"
        // The status code is 200 again here, so only the unparsable body can mark the GS
        // unreachable.
        awaitTelemetry { !it.gsReachable }
    }

    @Test
    fun takeoverAirRecordingAndVideoTargetReachTheGsAndChangeState() = runBlocking {
        startApp()
        // This consumes the automatic takeover push, so the later next calls see only the POSTs
        // this test makes.
        gs.next("/api/tx_video")
        assertEquals("10.0.0.9", repo.telemetry.value.gsVideoDst)

        assertTrue(repo.setAppOsdTakeover(false).isSuccess)
        val off = gs.next("/api/tx_video")
        // Turning takeover off restores the snapshot's OSD values (auto, 1), sends no rec_mode,
        // and resends snapshot video settings such as width 1280.
        assertEquals(listOf("auto", 1, false, 1280), listOf(off.get("osd_mode"), off.get("osd_link"), off.has("rec_mode"), off.get("video_width")))
        assertFalse(repo.appOsdTakeoverEnabled.value)
        // This is read as soon as the call returns, without waiting for a status poll.
        assertEquals(listOf("auto", 1), repo.telemetry.value.let { listOf(it.airOsdMode, it.airOsdLink) })

        assertTrue(repo.setAirSdRecMode(AirSdRecMode.OFF).isSuccess)
        // A recording-mode change sends rec_mode alone.
        assertEquals("""{"rec_mode":"off"}""", gs.next("/api/tx_video").toString())
        assertEquals("off", repo.telemetry.value.txRecMode)
        assertTrue(repo.setAppOsdTakeover(true).isSuccess)
        // Re-enabling takeover carries the last chosen mode, off, not the snapshot's osd or clean.
        assertEquals("off", gs.next("/api/tx_video").get("rec_mode"))
        assertTrue(repo.setAirSdRecMode(AirSdRecMode.CLEAN).isSuccess)
        assertEquals("""{"rec_mode":"clean"}""", gs.next("/api/tx_video").toString())
        assertEquals("clean", repo.telemetry.value.txRecMode)
        // A takeover queued behind a recording-mode change sends and keeps the newer mode.
        gs.postDelayMs = 300
        // The server holds each reply for 300 ms and the takeover starts 100 ms later, so it is
        // issued while the recording POST is still unanswered.
        val rec = async(Dispatchers.IO) { repo.setAirSdRecMode(AirSdRecMode.OFF) }
        Thread.sleep(100)
        assertTrue(repo.setAppOsdTakeover(true).isSuccess)
        assertTrue(rec.await().isSuccess)
        gs.postDelayMs = 0
        // The server sees the recording POST first and the takeover after it, and the takeover
        // carries off rather than the earlier clean.
        assertEquals("""{"rec_mode":"off"}""", gs.next("/api/tx_video").toString())
        assertEquals("off", gs.next("/api/tx_video").get("rec_mode"))
        assertEquals("off", repo.telemetry.value.txRecMode)

        // The video target goes to the local-receiver path, not tx_video, with the value auto.
        assertTrue(repo.bindVideoTargetToSelf().isSuccess)
        assertEquals("""{"gs_video_dst":"auto"}""", gs.next("/api/rx_local").toString())
        assertEquals("auto", repo.telemetry.value.gsVideoDst)
    }

    @Test
    fun pairingTimeRfLinkAndTxPowerReachTheirPaths() = runBlocking {
        startApp()
        assertTrue(repo.triggerPairing().isSuccess)
        // Pairing posts an empty JSON object.
        assertEquals("{}", gs.next("/api/pair").toString())
        assertTrue(repo.syncUtcTime(1_700_000_000_123).isSuccess)
        assertEquals(1_700_000_000_123, gs.next("/api/time").getLong("utc_ms"))
        val before = System.currentTimeMillis()
        // Without an argument the current wall clock is sent, so the value must fall between the
        // readings taken before and after the call.
        assertTrue(repo.syncUtcTime().isSuccess)
        assertTrue(gs.next("/api/time").getLong("utc_ms") in before..System.currentTimeMillis())
        assertTrue(repo.setRfLink(RfLinkParams(149, "20MHz", 3, 8, 12)).isSuccess)
        // stbc and ldpc are both sent as 1, although RfLinkParams is built from only five values.
        assertEquals("""{"channel":149,"bandwidth":"20MHz","mcs_index":3,"fec_k":8,"fec_n":12,"stbc":1,"ldpc":1}""",
            gs.next("/api/rf_link").toString())
        assertTrue(repo.setTxPower("tx", 1500).isSuccess)
        assertEquals("""{"target":"tx","tx_power_mbm":1500}""", gs.next("/api/tx_power").toString())
    }

    @Test
    fun gsErrorsReachTheResultAndLeaveStateAlone() = runBlocking {
        startApp()
        // The test waits for the initial push before installing the errors, so that push succeeds
        // and its clean recording mode is already in place.
        gs.next("/api/tx_video")
        synchronized(gs.errors) {
            // Each entry exercises one way of finding the message detail: an error field, a msg
            // field, plain text, and an empty body.
            gs.errors["/api/rf_link"] = 400 to """{"error":"channel 999 not allowed"}"""
            gs.errors["/api/tx_power"] = 500 to """{"msg":"busy"}"""
            gs.errors["/api/pair"] = 409 to "pairing locked"
            gs.errors["/api/time"] = 503 to ""
            gs.errors["/api/rx_local"] = 400 to """{"error":"no client"}"""
            gs.errors["/api/tx_video"] = 422 to """{"error":"sd card missing"}"""
        }
        fun msg(r: Result<Unit>) = r.exceptionOrNull()?.message
        assertEquals("HTTP 400 on POST /api/rf_link: channel 999 not allowed", msg(repo.setRfLink(RfLinkParams(999, "20MHz", 3, 8, 12))))
        assertEquals("HTTP 500 on POST /api/tx_power: busy", msg(repo.setTxPower("tx", 1)))
        assertEquals("HTTP 409 on POST /api/pair: pairing locked", msg(repo.triggerPairing()))
        // With no body, the detail reads empty response.
        assertEquals("HTTP 503 on POST /api/time: empty response", msg(repo.syncUtcTime()))
        assertEquals("HTTP 400 on POST /api/rx_local: no client", msg(repo.bindVideoTargetToSelf()))
        assertEquals("HTTP 422 on POST /api/tx_video: sd card missing", msg(repo.setAirSdRecMode(AirSdRecMode.OFF)))
        // The failed calls changed nothing, so the video target and recording mode keep their
        // earlier values.
        repo.telemetry.value.let { assertEquals(listOf("10.0.0.9", "clean"), listOf(it.gsVideoDst, it.txRecMode)) }

        // With the server stopped, the request cannot connect, and the call still returns a
        // failure instead of throwing.
        gs.close()
        assertTrue(repo.triggerPairing().isFailure)
    }

    private companion object {
        /**
         * rec_mode differs between tx_config (osd) and rx_config (clean), and rx_soc_temp is a
         * string, so both the mapping and the osd-to-clean rule are visible.
         */
        val STATUS = """{"role":"rx","rx_fw_version":"rx-1.4","tx_fw_version":"tx-1.3","tx_online":true,
            "tx_kbps":8100,"tx_fps":59,"tx_power_actual_mbm":1700,"tx_soc_temp":61.5,"rx_soc_temp":"NaN",
            "pairing":true,"pairing_sec_left":45,"pending_rollback_sec":3,
            "rf_stats":{"ant0_rssi":-48,"ant1_rssi":-55,"ant0_snr":21,"ant1_snr":17,"ant0_valid":true,
              "ant1_valid":false,"snr_margin_db":12,"rx_kbps":7800,"fec_rec":31,"pkt_lost":4},
            "rx_config":{"channel":149,"bandwidth":"20MHz","rec_mode":"clean","gs_video_port":5700,
              "gs_video_port2":5704,"uart1_tcp_port":15550,"uart2_tcp_port":15560,"gs_video_dst":"10.0.0.9"},
            "tx_config":{"video_source":"imx415","video_codec":"H.264","video_width":1280,"video_height":720,
              "video_fps":90,"video_bitrate_kbps":6000,"video_gop":15,"video_slice_bytes":1400,"osd_mode":"auto",
              "osd_link":1,"ipc_rtsp_url":"rtsp://cam/1","alink_enable":0,"alink_min_kbps":1000,
              "alink_max_kbps":9000,"rec_mode":"osd","rec_bitrate_kbps":10000}}"""
    }
}
