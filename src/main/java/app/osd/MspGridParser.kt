/*
 * Turns a raw byte stream into character-grid snapshots by running a byte-at-a-time state machine
 * over two framings, version 1 and the "X" version 2, of the same message format. feed pushes each
 * byte through parseByte, and once a frame's checksum matches, decodeFrame either applies a
 * displayport command to the fixed 60-column displayItems buffer or records the flight-controller
 * variant. takeSnapshot runs on draw or release commands; it stores the result as lastSnapshot,
 * passes it to listener and hands it back through feed. All parser and grid state lives in plain
 * fields with no synchronization, so one instance expects bytes from a single caller in stream
 * order.
 */
package app.osd

import app.ui.compat.CompatHelper
import com.selrovex.gcs.core.contract.FcVariant
import com.selrovex.gcs.core.contract.MspGridSnapshot

class MspGridParser {

    /**
     * Invoked synchronously inside feed for every snapshot taken, including ones that feed then
     * replaces with a newer result from the same chunk.
     */
    var listener: ((MspGridSnapshot) -> Unit)? = null

    /**
     * A later change of variant re-emits this grid with a fresh sequence number.
     */
    var lastSnapshot: MspGridSnapshot? = null
        private set

    var variant: FcVariant = FcVariant.ARDUPILOT
        private set

    /**
     * Set on the first recognized variant reply, even one matching the ARDUPILOT default, so
     * callers can tell a default from a confirmed value.
     */
    var variantKnown = false
        private set

    /**
     * Counts checksum-valid displayport frames plus variant replies from the controller, while
     * frameCount counts only displayport frames with a non-empty payload.
     */
    var packetCount: Long = 0
        private set

    var frameCount: Long = 0
        private set

    /**
     * 0 waits for the sync byte, 1 and 2 read the preamble, 3 to 6 walk a v1 frame, and 10 to 16
     * walk a v2 frame.
     */
    private var state = 0
    private var direction = 0
    private var payloadSize = 0
    private var payloadIndex = 0
    private var messageCode = 0
    private var checksum = 0
    private var version = 1
    private val payloadBuffer = ByteArray(MAX_PAYLOAD_SIZE)

    /**
     * Always uses a row stride of MAX_DISPLAY_COLUMNS whatever the current resolution, so a
     * resolution change never moves stored characters. Each entry holds the character in its low 8
     * bits and the attribute at bit 8.
     */
    private val displayItems = ShortArray(MAX_DISPLAY_SIZE)
    private var displayCols = DEFAULT_COLUMNS
    private var displayRows = DEFAULT_ROWS
    private var sequenceCounter = 0L

    /**
     * Only the first min(length, bytes.size) bytes are parsed. A frame cut off at the end carries
     * over to the next call through the state fields. Returns the last snapshot completed in this
     * chunk, or null.
     */
    fun feed(length: Int, bytes: ByteArray): MspGridSnapshot? {
        var result: MspGridSnapshot? = null
        val count = if (length > bytes.size) bytes.size else length
        for (i in 0 until count) {
            val b = bytes[i].toInt() and 0xFF
            val parsed = parseByte(b, bytes[i])
            if (parsed != null) result = parsed
        }
        return result
    }

    private fun parseByte(b: Int, rawByte: Byte): MspGridSnapshot? {
        val syncChar = V1_VARIANT_REQUEST[0].toInt()
        return when (state) {
            0 -> {
                if (b == syncChar) state = 1
                null
            }
            1 -> {
                when (b) {
                    // A repeated sync byte keeps the parser waiting for the version letter.
                    syncChar -> { state = 1 }
                    V1_VARIANT_REQUEST[1].toInt() -> { version = 1; state = 2 }
                    'X'.code -> { version = 2; state = 2 }
                    else -> { state = 0 }
                }
                null
            }
            2 -> {
                when (b) {
                    DIRECTION_TO_FC, DIRECTION_FROM_FC -> {
                        direction = b
                        checksum = 0
                        state = if (version == 1) 3 else 10
                    }
                    else -> {
                        // A stray byte that is itself a sync byte restarts the preamble instead of
                        // being lost.
                        state = if (b == syncChar) 1 else 0
                    }
                }
                null
            }
            // The v1 checksum is the XOR of size, code and every payload byte. Example: size 1,
            // code 182 and payload 4 give 1 xor 182 = 183, then xor 4 = 179, so the final byte
            // must be 179.
            3 -> {
                payloadSize = b
                checksum = b
                state = 4
                null
            }
            4 -> {
                messageCode = b
                checksum = checksum xor b
                payloadIndex = 0
                state = when {
                    // An oversized frame is dropped without consuming its payload, so the parser
                    // then rescans those payload bytes for a sync byte.
                    payloadSize > MAX_PAYLOAD_SIZE -> 0
                    payloadSize > 0 -> 5
                    else -> 6
                }
                null
            }
            5 -> {
                payloadBuffer[payloadIndex++] = rawByte
                checksum = checksum xor b
                if (payloadIndex >= payloadSize) state = 6
                null
            }
            6 -> {
                // A mismatched checksum discards the frame silently, and either way the parser
                // returns to state 0.
                val frame = if (b == (checksum and 0xFF)) decodeFrame() else null
                state = 0
                frame
            }
            10 -> {
                // The v2 checksum starts from the flag byte and folds every later byte, both code
                // and size bytes included, through CompatHelper.crc8DvbS2Update.
                checksum = CompatHelper.crc8DvbS2Update(0, b)
                state = 11
                null
            }
            11 -> {
                messageCode = b
                checksum = CompatHelper.crc8DvbS2Update(checksum, b)
                state = 12
                null
            }
            12 -> {
                // Code and size are little-endian 16-bit values, so bytes 182 and 0 give code 182
                // and reach the same displayport path as v1.
                messageCode = messageCode or (b shl 8)
                checksum = CompatHelper.crc8DvbS2Update(checksum, b)
                state = 13
                null
            }
            13 -> {
                payloadSize = b
                checksum = CompatHelper.crc8DvbS2Update(checksum, b)
                state = 14
                null
            }
            14 -> {
                payloadSize = payloadSize or (b shl 8)
                checksum = CompatHelper.crc8DvbS2Update(checksum, b)
                payloadIndex = 0
                state = when {
                    payloadSize > MAX_PAYLOAD_SIZE -> 0
                    payloadSize > 0 -> 15
                    else -> 16
                }
                null
            }
            15 -> {
                payloadBuffer[payloadIndex++] = rawByte
                checksum = CompatHelper.crc8DvbS2Update(checksum, b)
                if (payloadIndex >= payloadSize) state = 16
                null
            }
            16 -> {
                val frame = if (b == (checksum and 0xFF)) decodeFrame() else null
                state = 0
                frame
            }
            else -> {
                state = 0
                null
            }
        }
    }

    private fun decodeFrame(): MspGridSnapshot? {
        var result: MspGridSnapshot? = null

        // Displayport frames are decoded in either direction, but variant replies only when coming
        // from the controller.
        if (messageCode == MSPV1_DISPLAYPORT) {
            packetCount++
            if (payloadSize >= 1) {
                frameCount++
                when (payloadBuffer[0].toInt() and 0xFF) {
                    CMD_RELEASE -> {
                        clearScreen()
                        result = takeSnapshot(false)
                    }
                    CMD_CLEAR_SCREEN -> {
                        clearScreen()
                    }
                    CMD_WRITE_STRING -> {
                        if (payloadSize >= 4) {
                            val row = payloadBuffer[1].toInt() and 0xFF
                            val col = payloadBuffer[2].toInt() and 0xFF
                            val attr = payloadBuffer[3].toInt() and 1
                            // Only the row is bounds-checked, and the loop limits the column, so
                            // text past the last column is cut off. Example: row 2, column 58,
                            // attribute 1 and text "ABC" write 'A' or 256 = 321 at index 178 and
                            // 'B' at 179, then drop 'C'. A zero byte ends the string early.
                            if (row < MAX_DISPLAY_ROWS) {
                                var i = 4
                                var c = col
                                while (i < payloadSize && c < MAX_DISPLAY_COLUMNS) {
                                    val ch = payloadBuffer[i].toInt() and 0xFF
                                    if (ch == 0) break
                                    displayItems[row * MAX_DISPLAY_COLUMNS + c] =
                                        (ch or (attr shl 8)).toShort()
                                    c++
                                    i++
                                }
                            }
                        }
                    }
                    CMD_SET_RESOLUTION -> {
                        if (payloadSize >= 3) {
                            // Only the third payload byte is read, and any unrecognized code falls
                            // back to 30 by 16.
                            val code = payloadBuffer[2].toInt() and 0xFF
                            when (code) {
                                RESOLUTION_50_18 -> {
                                    displayCols = 50; displayRows = 18
                                }
                                RESOLUTION_53_20 -> {
                                    displayCols = 53; displayRows = 20
                                }
                                RESOLUTION_60_22 -> {
                                    displayCols = 60; displayRows = 22
                                }
                                else -> {
                                    displayCols = 30; displayRows = 16
                                }
                            }
                        }
                    }
                    CMD_DRAW_SCREEN -> {
                        result = takeSnapshot(true)
                    }
                }
            }
        } else if (messageCode == MSP_FC_VARIANT && direction == DIRECTION_FROM_FC) {
            packetCount++
            if (payloadSize >= 4) {
                val detected = when {
                    matchesVariantTag(FC_TYPE_ARDUPILOT) -> FcVariant.ARDUPILOT
                    matchesVariantTag(FC_TYPE_BETAFLIGHT) -> FcVariant.BETAFLIGHT
                    matchesVariantTag(FC_TYPE_INAV) -> FcVariant.INAV
                    else -> return result
                }
                variantKnown = true
                // A grid is re-emitted only when one exists already, so a listener learns the new
                // variant without waiting for the next draw command.
                if (variant != detected) {
                    variant = detected
                    val last = lastSnapshot
                    if (last != null) {
                        sequenceCounter++
                        val snapshot = last.copy(sequenceCounter, detected)
                        lastSnapshot = snapshot
                        listener?.invoke(snapshot)
                        result = snapshot
                    }
                }
            }
        }

        return result
    }

    private fun takeSnapshot(fromDrawCommand: Boolean): MspGridSnapshot {
        // The coercions keep the copy inside displayItems; every resolution branch already falls
        // within these ranges.
        val cols = displayCols.coerceIn(MIN_COLUMNS, MAX_DISPLAY_COLUMNS)
        val rows = displayRows.coerceIn(MIN_DISPLAY_ROWS, MAX_DISPLAY_ROWS)
        // Example: at 30 by 16 the copy has 480 entries, and row 3 is read from displayItems
        // offset 180 into copy offset 90.
        val copy = ShortArray(rows * cols)
        for (row in 0 until rows) {
            System.arraycopy(
                displayItems, row * MAX_DISPLAY_COLUMNS,
                copy, row * cols, cols
            )
        }
        // This counter rises by one for each emitted snapshot and is shared with the variant
        // re-emission path.
        sequenceCounter++
        val snapshot = MspGridSnapshot(sequenceCounter, variant, cols, rows, copy)
        lastSnapshot = snapshot
        listener?.invoke(snapshot)
        return snapshot
    }

    private fun clearScreen() {
        // Clearing emits nothing by itself; CMD_RELEASE clears and then emits the blank grid.
        displayItems.fill(0)
    }

    private fun matchesVariantTag(tag: String): Boolean {
        // Relies on the caller having checked payloadSize >= 4, and compares the first four
        // payload bytes with the tag's characters.
        return (payloadBuffer[0].toInt() and 0xFF) == tag[0].code &&
                (payloadBuffer[1].toInt() and 0xFF) == tag[1].code &&
                (payloadBuffer[2].toInt() and 0xFF) == tag[2].code &&
                (payloadBuffer[3].toInt() and 0xFF) == tag[3].code
    }

    companion object {
        private val V1_VARIANT_REQUEST = byteArrayOf('$'.toByte(), 'M'.toByte(), '<'.toByte(), 0, 2, 2)
        /**
         * Hands out the same array instance rather than a copy, and parseByte reads its first two
         * bytes as the v1 preamble.
         */
        internal val FC_VARIANT_REQUEST: ByteArray get() = V1_VARIANT_REQUEST
        private const val DIRECTION_TO_FC = '<'.code
        private const val DIRECTION_FROM_FC = '>'.code
        private const val MSPV1_DISPLAYPORT = 182
        private const val MSP_FC_VARIANT = 2
        private const val MAX_PAYLOAD_SIZE = 512
        private const val MAX_DISPLAY_ROWS = 22
        private const val MAX_DISPLAY_COLUMNS = 60
        private const val MAX_DISPLAY_SIZE = MAX_DISPLAY_ROWS * MAX_DISPLAY_COLUMNS
        private const val MIN_DISPLAY_ROWS = 1
        private const val MIN_COLUMNS = 1
        private const val DEFAULT_COLUMNS = 60
        private const val DEFAULT_ROWS = 22
        private const val CMD_RELEASE = 1
        private const val CMD_CLEAR_SCREEN = 2
        private const val CMD_WRITE_STRING = 3
        private const val CMD_DRAW_SCREEN = 4
        private const val CMD_SET_RESOLUTION = 5
        private const val RESOLUTION_50_18 = 1
        private const val RESOLUTION_60_22 = 2
        private const val RESOLUTION_53_20 = 3
        private const val FC_TYPE_ARDUPILOT = "ARDU"
        private const val FC_TYPE_BETAFLIGHT = "BTFL"
        private const val FC_TYPE_INAV = "INAV"
    }
}
