package app.osd

import com.selrovex.gcs.core.contract.FcProtocol
import com.selrovex.gcs.core.contract.FcTelemetrySource
import com.selrovex.gcs.core.contract.MavlinkHudSnapshot
import com.selrovex.gcs.core.contract.MspGridSnapshot
import com.selrovex.gcs.core.contract.OsdFrameSnapshot
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.HashSet
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sniffs MSP and MAVLink OSD traffic from the flight controller over TCP.
 *
 * One prober per candidate port opens its own TCP connection, feeds what it
 * reads through [MspGridParser] / [HudFrameParser], and, while the MSP parser
 * has seen frames but no variant yet, writes an MSP request to the FC.
 * The first port with OSD activity becomes the active port; its frames are
 * published through [snapshot].
 */
class MspMavlinkSniffer : FcTelemetrySource {

    private var scope: CoroutineScope? = null
    private var frameCounter = 0L

    // State of the currently active port.
    private var activePort = 0
    private var protocol = FcProtocol.NONE
    private var lastActivityTime = 0L
    private val sniffTimeout = 3_000L

    private var mspGrid: MspGridSnapshot? = null
    private var mavlinkHud: MavlinkHudSnapshot? = null

    // Own the Io dispatcher for all OSD parsing work.
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO

    private val clock: () -> Long = { System.currentTimeMillis() }
    private val snapshotState: MutableStateFlow<OsdFrameSnapshot> =
        MutableStateFlow(OsdFrameSnapshot())
    private val snapshotReadView: StateFlow<OsdFrameSnapshot> = snapshotState.asStateFlow()
    private val stateLock = Any()
    private val socketLock = Any()
    private val openSockets = HashSet<Socket>()

    override val snapshot: StateFlow<OsdFrameSnapshot>
        get() = snapshotReadView

    /** Periodically drops the active port once it has been silent for [sniffTimeout] and emits the reset snapshot. */
    private suspend fun tickTimeouts() {
        // 3_000 / 4 = 750 is clamped to 500, so a silent port is dropped between 3.0 s and 3.5 s
        // after its last activity.
        val periodMs = (sniffTimeout / 4).coerceIn(50L, 500L)
        delay(periodMs)
        while (true) {
            val now = clock()
            var emitted: OsdFrameSnapshot? = null
            synchronized(stateLock) {
                if (activePort != 0 && (now - lastActivityTime) >= sniffTimeout) {
                    activePort = 0
                    protocol = FcProtocol.NONE
                    mspGrid = null
                    mavlinkHud = null
                    // The reset snapshot gets its own frame number so it never repeats the number
                    // of the last live frame.
                    frameCounter += 1
                    emitted = OsdFrameSnapshot(
                        seq = frameCounter,
                        connected = false,
                        activePort = 0,
                        activeProtocol = protocol,
                        mspGrid = null,
                        mavlinkHud = null,
                        updatedAtMs = now
                    )
                }
            }
            // Assigned after leaving stateLock, so the lock only guards the field changes.
            emitted?.let { snapshotState.value = it }
            delay(periodMs)
        }
    }

    // ── Active prober ──────────────────────────────

    /**
     * Connect to [host]:[port], then loop until the socket closes:
     *   - read whatever the FC chose to broadcast on this port, feed the
     *     bytes through [MspGridParser] / [HudFrameParser] for passive
     *     OSD-content detection,
     *   - write the MSP request ([MspGridParser.FC_VARIANT_REQUEST]) while this is the
     *     active MSP port and the parser has no variant yet.
     *
     * Connection resilience: on disconnect / connect failure, sleep with
     * backoff (500 → 1s → 2s, then locked at 2s) and retry until cancelled.
     * The backoff restarts after every connection that was established.
     */
    private suspend fun probePort(host: String, port: Int) {
        val mspParser = MspGridParser()
        val hudParser = HudFrameParser()
        val buffer = ByteArray(4096)
        var backoffIdx = 0
        var lastRequestAt = 0L
        var requestCount = 0

        while (coroutineContext.isActive) {
            var socket: Socket? = null
            try {
                socket = Socket()
                socket.tcpNoDelay = true
                socket.soTimeout = readTimeoutMs
                // Tracked before connect() so stop() can close it while the connect is still
                // pending.
                trackSocket(socket)
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // A successful connect resets the schedule, so the next failure waits 500 ms
                // again.
                backoffIdx = 0

                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                // Reset per-connection request counter so a reconnected
                // FC gets a fresh handshake (≤3 writes).
                lastRequestAt = 0L
                requestCount = 0

                while (coroutineContext.isActive && !socket.isClosed) {
                    val n = try {
                        input.read(buffer)
                    } catch (_: SocketTimeoutException) {
                        // The read timeout yields 0 bytes instead of ending the loop, so the
                        // requester and the isActive check still run about every 500 ms on a
                        // silent link.
                        0
                    }
                    // -1 means the peer closed the stream; leave the read loop and reconnect.
                    if (n < 0) break

                    val now = clock()
                    if (n > 0) {
                        // Packet counts are compared because a match can occur without a complete
                        // snapshot. In that case feed/parse return null and the last snapshot is
                        // reused.
                        val mspBefore = mspParser.packetCount
                        val hudBefore = hudParser.packetCount
                        // Both parsers see the same bytes because the port's protocol is not known
                        // in advance.
                        val mspNew = mspParser.feed(n, buffer)
                        val hudNew = hudParser.parse(n, buffer)
                        val mspMatched = mspParser.packetCount > mspBefore
                        val hudMatched = hudParser.packetCount > hudBefore
                        if (mspMatched || hudMatched) {
                            updateSnapshot(
                                port = port,
                                now = now,
                                mspActive = mspMatched,
                                mspSnapshot = mspNew ?: mspParser.lastSnapshot,
                                mspSnapshotPresent = mspNew != null,
                                hudActive = hudMatched,
                                hudSnapshot = hudNew ?: hudParser.lastSnapshot,
                                hudSnapshotPresent = hudNew != null
                            )
                        }
                    }

                    // MSP requester: if the MSP parser has seen frames but no
                    // variant decision yet and this port is the active MSP
                    // port, send the MSP request to the FC. Bounded to at most
                    // 3 writes per connection, spaced by requestIntervalMs.
                    val underRequestLimit = requestCount < 3
                    val parserHasVariant = mspParser.variantKnown
                    if (underRequestLimit && !parserHasVariant && mspParser.frameCount > 0
                        && isActiveMspPort(port)
                    ) {
                        // The first request goes out at once. Later ones wait at least
                        // requestIntervalMs, but are only checked after each read returns. With
                        // 500 ms reads, three requests go out at roughly t, t+1.5 s and t+3.0 s.
                        val elapsed = (now - lastRequestAt) >= requestIntervalMs
                        if (requestCount == 0 || elapsed) {
                            try {
                                output.write(MspGridParser.FC_VARIANT_REQUEST)
                                output.flush()
                                requestCount += 1
                                lastRequestAt = now
                            } catch (_: IOException) {
                                // Write failure: leave the read loop; the
                                // outer loop will reconnect.
                                break
                            }
                        }
                    }
                }
            } catch (_: IOException) {
                // Connect refused, read failure, etc — fall
                // through to backoff + retry.
            } catch (_: SecurityException) {
                // Fall through to backoff + retry.
            } finally {
                // Runs on every exit path, so the socket is always unregistered from openSockets.
                socket?.let { closeSocket(it) }
            }

            // Once cancelled, skip the retry delay.
            if (!coroutineContext.isActive) break
            // Failures wait 500, 1_000, 2_000, 2_000 … ms; the index stops at the last entry.
            val delayMs = retryDelays[minOf(backoffIdx, retryDelays.size - 1)]
            if (backoffIdx < retryDelays.size - 1) backoffIdx++
            delay(delayMs)
        }
    }

    /**
     * True if [port] is the port the sniffer has selected as active and the
     * detected protocol is [FcProtocol.MSP_DISPLAYPORT]. The prober loop uses
     * this to gate its MSP request writes.
     */
    private fun isActiveMspPort(port: Int): Boolean = synchronized(stateLock) {
        // Reads under stateLock because updateSnapshot changes both fields from other prober
        // coroutines.
        activePort == port && protocol == FcProtocol.MSP_DISPLAYPORT
    }

    /**
     * Apply a parsed packet result to the sniffer state and emit a new
     * [OsdFrameSnapshot] when the active port produced new content.
     *
     * Port rules:
     *  - With no active port, the first port with MSP activity (preferred)
     *    or MAVLink activity becomes the active port.
     *  - On the active port, MSP activity upgrades a MAVLink label to
     *    [FcProtocol.MSP_DISPLAYPORT].
     *  - Another port can only take over once the active port has been
     *    silent for [sniffTimeout].
     */
    private fun updateSnapshot(
        port: Int,
        now: Long,
        mspActive: Boolean,
        mspSnapshot: MspGridSnapshot?,
        mspSnapshotPresent: Boolean,
        hudActive: Boolean,
        hudSnapshot: MavlinkHudSnapshot?,
        hudSnapshotPresent: Boolean
    ) {
        var emitted: OsdFrameSnapshot? = null
        synchronized(stateLock) {
            // After stop() no prober may publish, or a connected snapshot would outlive the reset.
            if (scope == null) return@synchronized
            // Timeout any active port that's stopped producing content.
            if (activePort != 0 && (now - lastActivityTime) >= sniffTimeout) {
                activePort = 0
                protocol = FcProtocol.NONE
                mspGrid = null
                mavlinkHud = null
            }

            // Port selection. With no active port, classify this port by
            // its content, treating MSP as authoritative when both are
            // present. On the active port, allow MAVLink→MSP upgrades.
            var protocolUpgradeApplied = false
            if (activePort == 0) {
                when {
                    mspActive -> {
                        activePort = port
                        protocol = FcProtocol.MSP_DISPLAYPORT
                        protocolUpgradeApplied = true
                    }
                    hudActive -> {
                        activePort = port
                        protocol = FcProtocol.MAVLINK
                        protocolUpgradeApplied = true
                    }
                }
            } else if (activePort == port &&
                protocol == FcProtocol.MAVLINK &&
                mspActive
            ) {
                protocol = FcProtocol.MSP_DISPLAYPORT
                protocolUpgradeApplied = true
            }

            // Per-protocol emit only when this port owns the active slot.
            if (activePort != port) return@synchronized

            when (protocol) {
                FcProtocol.MSP_DISPLAYPORT -> {
                    // Only traffic of the selected protocol refreshes activity, so MAVLink packets
                    // alone do not keep an MSP port alive.
                    if (mspActive) lastActivityTime = now
                    if (mspSnapshotPresent) mspSnapshot?.let { mspGrid = it }
                    // A selection or upgrade emits even without a fresh snapshot, so consumers see
                    // the protocol change. Otherwise only new content emits.
                    if (!protocolUpgradeApplied && !mspSnapshotPresent) return@synchronized
                    frameCounter++
                    emitted = OsdFrameSnapshot(
                        seq = frameCounter,
                        connected = true,
                        activePort = activePort,
                        activeProtocol = FcProtocol.MSP_DISPLAYPORT,
                        mspGrid = mspGrid ?: mspSnapshot,
                        mavlinkHud = mavlinkHud,
                        updatedAtMs = now
                    )
                }
                FcProtocol.MAVLINK -> {
                    if (hudActive) lastActivityTime = now
                    if (hudSnapshotPresent) hudSnapshot?.let { mavlinkHud = it }
                    if (!protocolUpgradeApplied && !hudSnapshotPresent) return@synchronized
                    frameCounter++
                    emitted = OsdFrameSnapshot(
                        seq = frameCounter,
                        connected = true,
                        activePort = activePort,
                        activeProtocol = FcProtocol.MAVLINK,
                        mspGrid = null,
                        mavlinkHud = mavlinkHud ?: hudSnapshot,
                        updatedAtMs = now
                    )
                }
                else -> {}
            }
            // Published under stateLock, so a stop() that ran after this frame was built resets it.
            emitted?.let { snapshotState.value = it }
        }
    }

    /** Registers [socket] so [stop] can close it. */
    internal fun trackSocket(socket: Socket) {
        synchronized(socketLock) { openSockets.add(socket) }
    }

    /** Unregisters and closes [socket]. */
    internal fun closeSocket(socket: Socket) {
        synchronized(socketLock) { openSockets.remove(socket) }
        try {
            socket.close()
        } catch (_: IOException) {
            // Best-effort release.
        }
    }

    // ── FcTelemetrySource ────────────────────────────────────────────────

    override fun startAutoSniff(host: String, candidatePorts: List<Int>) {
        // stop() cancels any earlier probers and resets state, so repeated starts never run two
        // sets of probers.
        stop()
        // toList() copies the caller's list. An empty list falls back to defaultPorts.
        val effectivePorts = candidatePorts.toList().ifEmpty { defaultPorts }
        // SupervisorJob keeps one failing prober from cancelling the others and the ticker.
        val newScope = CoroutineScope(SupervisorJob() + dispatcher)
        // Published under stateLock so a concurrent stop() reads either the old scope or this one,
        // never a torn state.
        synchronized(stateLock) { scope = newScope }
        for (port in effectivePorts) {
            newScope.launch { probePort(host, port) }
        }
        newScope.launch { tickTimeouts() }
    }

    override fun stop() {
        val oldScope: CoroutineScope?
        synchronized(stateLock) {
            oldScope = scope
            scope = null
            activePort = 0
            protocol = FcProtocol.NONE
            lastActivityTime = 0L
            mspGrid = null
            mavlinkHud = null
        }
        // Cancelled outside stateLock. Blocked reads do not see cancellation, so the sockets are
        // closed next.
        oldScope?.cancel()
        // Close tracked prober sockets so any blocked InputStream.read()
        // unblocks (the read throws IOException).
        val sockets = synchronized(socketLock) { openSockets.toList().also { openSockets.clear() } }
        for (s in sockets) {
            try { s.close() } catch (_: IOException) {}
        }
        // Consumers see the empty default snapshot after every stop.
        snapshotState.value = OsdFrameSnapshot()
    }

    companion object {
        /** Default ports the prober cycles through. */
        private val defaultPorts = listOf(14550, 14560)

        /** Per-connect timeout. */
        private const val connectTimeoutMs = 2_000

        /** socketTimeout for individual reads on the prober socket. */
        private const val readTimeoutMs = 500

        /** Minimum spacing between our MSP requests. */
        private const val requestIntervalMs = 1_200L

        /** Backoff schedule for repeated connect failures: 500ms → 1s → 2s (locked). */
        private val retryDelays = longArrayOf(500, 1_000, 2_000)

        // Java-callable entry points for the compiled-form TickTimeoutsContinuation and
        // ProbePortContinuation; each returns COROUTINE_SUSPENDED or the outcome.
        @JvmStatic
        suspend fun tickTimeouts(sniffer: MspMavlinkSniffer) = sniffer.tickTimeouts()

        @JvmStatic
        suspend fun probePort(sniffer: MspMavlinkSniffer, host: String, port: Int) = sniffer.probePort(host, port)
    }
}
