/*
 * Builds MSP v1/v2 and MAVLink v1/v2 frames byte by byte, each with its own checksum, then feeds
 * them to MspGridParser and HudFrameParser and checks the snapshots and counters that come back.
 * The static builders are package-visible so OsdTest can replay the same frames over sockets. The
 * MSP tests drive displayport sub-commands inside command 182 and variant replies inside command
 * 2. The MAVLink tests cover CRC_EXTRA gating, skipping the signature, mapping fields and
 * zero-filling truncated v2 payloads. Each parser keeps its state between feed or parse calls, so
 * the order of frames within a test is part of what is checked.
 */
package app.osd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrovex.gcs.core.contract.FcVariant;
import com.selrovex.gcs.core.contract.MavlinkHudSnapshot;
import com.selrovex.gcs.core.contract.MspGridSnapshot;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The byte-level rules of MspGridParser and HudFrameParser, with frames built from the protocol specs. */
public class OsdParserRulesTest {

    // ── Frame builders (also used by OsdTest) ──

    static byte[] cat(byte[]... parts) {
        // Joins the parts in argument order; with no parts the result is an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** MSP v1: $ M dir size cmd payload xor(size, cmd, payload). */
    static byte[] mspV1(char dir, int cmd, byte[] payload) {
        // Five header bytes ($, M, dir, size, cmd), then the payload, then one checksum byte, so a
        // 4-byte payload gives a 10-byte frame; the size is cast to one byte, so payloads over 255
        // bytes wrap.
        byte[] f = new byte[6 + payload.length];
        f[0] = '$'; f[1] = 'M'; f[2] = (byte) dir; f[3] = (byte) payload.length; f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int ck = 0;
        // XOR over the size, the command and the payload (indices 3 to length-2); for DRAW the
        // size is 1, the command is 0xB6 and the payload is 4, so 0x01 ^ 0xB6 ^ 0x04 = 0xB3.
        for (int i = 3; i < f.length - 1; i++) ck ^= f[i] & 0xFF;
        f[f.length - 1] = (byte) ck;
        return f;
    }

    /** MSP v2: $ X > flag cmd16 size16 payload crc8-dvb-s2(flag..payload). */
    static byte[] mspV2(int cmd, byte[] payload) {
        // Eight header bytes: $ X >, a zero flag, the 16-bit command, then the 16-bit size, both
        // low byte first; the payload and one CRC byte follow.
        byte[] f = new byte[9 + payload.length];
        f[0] = '$'; f[1] = 'X'; f[2] = '>'; f[3] = 0; f[4] = (byte) cmd; f[5] = (byte) (cmd >> 8);
        f[6] = (byte) payload.length; f[7] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 8, payload.length);
        int crc = 0;
        // CRC-8 with polynomial 0xD5, starting at 0 and shifting the high bit out first, over the
        // flag through the last payload byte; the & 0xFF keeps each shift inside 8 bits.
        for (int i = 3; i < f.length - 1; i++) {
            crc ^= f[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0xD5 : crc << 1) & 0xFF;
        }
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /**
     * Wraps raw displayport sub-command bytes in a v1 command 182 frame going to the ground side;
     * each int is cut to its low byte.
     */
    static byte[] dp(int... bytes) {
        byte[] p = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) p[i] = (byte) bytes[i];
        return mspV1('>', 182, p);
    }

    static byte[] write(int row, int col, int attr, String text) {
        // Sub-command 3 carries row, column and attribute, then the text as ISO-8859-1 bytes, one
        // byte per character.
        return mspV1('>', 182, cat(new byte[] {3, (byte) row, (byte) col, (byte) attr}, text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Sub-command 4; in these tests a snapshot is returned only after this frame, or after a
     * release or a variant change.
     */
    static final byte[] DRAW = dp(4);

    /**
     * Command 2 carrying the tag's ASCII bytes; '>' is the direction the tests treat as coming
     * from the FC.
     */
    static byte[] variantReply(char dir, String tag) {
        return mspV1(dir, 2, tag.getBytes(StandardCharsets.US_ASCII));
    }

    /** X.25 / MCRF4XX as MAVLink defines it. */
    static int x25(byte[] f, int from, int to, int extra) {
        // Starts at 0xFFFF, takes bytes f[from] through f[to-1] and then folds in extra at
        // position to instead of f[to], so the CRC_EXTRA byte is hashed after the frame without
        // being stored in it.
        int crc = 0xFFFF;
        for (int i = from; i <= to; i++) {
            int b = i < to ? f[i] & 0xFF : extra;
            int t = (b ^ crc) & 0xFF;
            t = (t ^ (t << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4)) & 0xFFFF;
        }
        return crc;
    }

    static byte[] mav1(int id, int extra, byte[] payload) {
        byte[] f = new byte[8 + payload.length];
        // v1 header: 0xFE, length, sequence 7, system 1, component 1, message id in one byte.
        f[0] = (byte) 0xFE; f[1] = (byte) payload.length; f[2] = 7; f[3] = 1; f[4] = 1; f[5] = (byte) id;
        System.arraycopy(payload, 0, f, 6, payload.length);
        // The CRC skips the 0xFE start byte and covers indices 1 to 5+len plus extra; it is stored
        // low byte first right after the payload.
        int crc = x25(f, 1, 6 + payload.length, extra);
        f[6 + payload.length] = (byte) crc; f[7 + payload.length] = (byte) (crc >> 8);
        return f;
    }

    /** MAVLink v2; signed adds the incompat flag and a 13-byte signature after the checksum. */
    static byte[] mav2(int id, int extra, byte[] payload, boolean signed) {
        // Ten header bytes (0xFD, length, incompat flags, compat flags, sequence, system,
        // component, 24-bit id), then the payload, the 2-byte CRC and, when signed, 13 more bytes.
        byte[] f = new byte[12 + payload.length + (signed ? 13 : 0)];
        // Bit 0 of the incompat flags marks a signed frame; the compat flags at f[3] stay 0.
        f[0] = (byte) 0xFD; f[1] = (byte) payload.length; f[2] = (byte) (signed ? 1 : 0); f[4] = 9; f[5] = 1; f[6] = 1;
        f[7] = (byte) id; f[8] = (byte) (id >> 8); f[9] = (byte) (id >> 16);
        System.arraycopy(payload, 0, f, 10, payload.length);
        // The signature is filled in after the CRC is computed and is outside it, so the parser
        // has to find the frame end from the flag and skip 13 bytes.
        int crc = x25(f, 1, 10 + payload.length, extra);
        f[10 + payload.length] = (byte) crc; f[11 + payload.length] = (byte) (crc >> 8);
        if (signed) Arrays.fill(f, 12 + payload.length, f.length, (byte) 0x5A);
        return f;
    }

    static byte[] mav2(int id, int extra, byte[] payload) {
        return mav2(id, extra, payload, false);
    }

    /** MAVLink 2 senders drop trailing zero bytes of a payload. */
    static byte[] truncated(byte[] payload) {
        // Keeps at least one byte: {0, 0} becomes {0}, and {5, 0, 7, 0, 0} becomes {5, 0, 7}.
        int n = payload.length;
        while (n > 1 && payload[n - 1] == 0) n--;
        return Arrays.copyOf(payload, n);
    }

    /**
     * A zeroed little-endian buffer; the builders below use absolute puts, so any field they don't
     * set stays 0 and array() returns the finished bytes.
     */
    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] heartbeat(int customMode, int type, int autopilot, int baseMode) {
        // Custom mode at offset 0, type at 4, autopilot at 5, base mode at 6, byte 8 set to 3; the
        // tests read bit 0x80 of the base mode as armed.
        return le(9).putInt(0, customMode).put(4, (byte) type).put(5, (byte) autopilot).put(6, (byte) baseMode).put(8, (byte) 3).array();
    }

    static byte[] attitude(float rollRad, float pitchRad) {
        // Time 1000 at offset 0, roll at 4 and pitch at 8 in radians; the other attitude floats
        // stay 0.
        return le(28).putInt(0, 1000).putFloat(4, rollRad).putFloat(8, pitchRad).array();
    }

    static byte[] vfrHud(float air, float ground, float alt, float climb, int heading, int throttle) {
        // Airspeed, ground speed, altitude and climb as floats at 0 to 12, then heading and
        // throttle as shorts at 16 and 18.
        return le(20).putFloat(0, air).putFloat(4, ground).putFloat(8, alt).putFloat(12, climb)
                .putShort(16, (short) heading).putShort(18, (short) throttle).array();
    }

    static byte[] sysStatus(int mV, int cA, int remaining) {
        // Millivolts at 14 and current at 16 (1520 reads back as 15.2 A), remaining percent at 30;
        // every other byte is zero.
        return le(31).putShort(14, (short) mV).putShort(16, (short) cA).put(30, (byte) remaining).array();
    }

    static byte[] gpsRaw(double lat, double lon, int eph, int fix, int sats) {
        // Latitude and longitude become degrees times 1e7, rounded to int (47.3977418 gives
        // 473977418); eph at 20 reads back divided by 100, so 150 becomes an HDOP of 1.5.
        return le(30).putLong(0, 123456L).putInt(8, (int) Math.round(lat * 1e7)).putInt(12, (int) Math.round(lon * 1e7))
                .putShort(20, (short) eph).put(28, (byte) fix).put(29, (byte) sats).array();
    }

    static byte[] batteryStatus(int mah, int remaining) {
        return le(36).putInt(0, mah).put(35, (byte) remaining).array();
    }

    static byte[] homePosition(double lat, double lon) {
        // HOME_POSITION latitude and longitude at offsets 0 and 4, in the same 1e7 units.
        return le(52).putInt(0, (int) Math.round(lat * 1e7)).putInt(4, (int) Math.round(lon * 1e7)).array();
    }

    static MspGridSnapshot feed(MspGridParser p, byte[]... frames) {
        // All the frames go in as one chunk, so the result is whatever the parser returns for that
        // whole chunk.
        byte[] b = cat(frames);
        return p.feed(b.length, b);
    }

    static MavlinkHudSnapshot parse(HudFrameParser p, byte[]... frames) {
        byte[] b = cat(frames);
        return p.parse(b.length, b);
    }

    static short ch(char c) {
        // The cell value of a character with no attribute bit.
        return (short) c;
    }

    // ── MSP ──

    @Test
    public void mspV1AndV2ChecksumsGateFramesAndOversizedFramesResync() {
        MspGridParser p = new MspGridParser();
        byte[] badV1 = write(0, 0, 0, "Z");
        // Flipping a checksum bit leaves a frame that is whole but invalid.
        badV1[badV1.length - 1] ^= 1;
        byte[] badV2 = mspV2(182, new byte[] {3, 0, 0, 0, 'Z'});
        badV2[badV2.length - 1] ^= 1;
        byte[] badDrawV2 = mspV2(182, new byte[] {4});
        // This draw's CRC is wrong, so if it were accepted it would emit a snapshot early.
        badDrawV2[badDrawV2.length - 1] ^= 0x40;
        // Only the good v1 draw counts, and the bad writes change nothing.
        MspGridSnapshot first = feed(p, badV1, badV2, badDrawV2, DRAW);
        assertNotNull(first);
        // Only checksum-valid frames count as packets, so just the final v1 DRAW counts here.
        assertEquals(1, p.getPacketCount());
        assertEquals(0, first.getCells()[0]);

        // A v2 header announcing 600 bytes is dropped; the frames after it still parse, fed one
        // byte at a time (parse state carries over between chunks).
        byte[] oversized = {'$', 'X', '>', 0, (byte) 182, 0, 0x58, 0x02};
        // The oversized header announces 0x0258 = 600 bytes and carries no payload; after it come
        // a v1 write of "AB" at row 0, column 0, a v2 write of 'C' at row 0, column 2 with
        // attribute 1, and a v2 draw.
        byte[] stream = cat(oversized, write(0, 0, 0, "AB"), mspV2(182, new byte[] {3, 0, 2, 1, 'C'}), mspV2(182, new byte[] {4}));
        MspGridSnapshot last = null;
        for (byte b : stream) {
            MspGridSnapshot s = p.feed(1, new byte[] {b});
            if (s != null) last = s;
        }
        assertNotNull(last);
        assertEquals(ch('A'), last.getCells()[0]);
        assertEquals(ch('B'), last.getCells()[1]);
        // Attribute bit 0 moves to bit 8: 'C' is 0x43, so the cell holds 0x143.
        assertEquals((short) ('C' | 0x100), last.getCells()[2]);
        // The earlier DRAW plus two writes and a draw make 4; the dropped header adds nothing.
        assertEquals(4, p.getPacketCount());
    }

    @Test
    public void displayPortSubCommands() {
        MspGridParser p = new MspGridParser();
        // 0 heartbeat: counted, no snapshot.
        assertNull(feed(p, dp(0)));
        // A heartbeat counts both as a packet and as a frame.
        assertEquals(1, p.getPacketCount());
        assertEquals(1, p.getFrameCount());

        // 3 write string: attribute bit 0 goes to bit 8, stops at NUL and at column 60 (no wrap),
        // rows 22 and up are ignored; no snapshot until a draw.
        assertNull(feed(p, write(1, 58, 1, "XYZ"), write(2, 0, 0, "Q\0R"), write(22, 0, 0, "W")));
        // "XYZ" at column 58 puts X at 60+58 = 118 and Y at 119 and drops Z at column 60; "Q\0R"
        // stops before R; row 22 is outside the 22 rows; that leaves 3 non-zero cells.
        MspGridSnapshot s = feed(p, DRAW);
        assertEquals(60, s.getCols());
        assertEquals(22, s.getRows());
        short[] cells = s.getCells();
        assertEquals((short) ('X' | 0x100), cells[60 + 58]);
        assertEquals((short) ('Y' | 0x100), cells[60 + 59]);
        assertEquals(ch('Q'), cells[120]);
        int written = 0;
        for (short c : cells) if (c != 0) written++;
        assertEquals(3, written);

        // 5 options: resolution code → grid size; the snapshot is row-major at the new width.
        int[][] sizes = {{1, 50, 18}, {3, 53, 20}, {2, 60, 22}, {0, 30, 16}, {9, 30, 16}};
        // Each row is {resolution code, columns, rows}; code 9 is unknown and falls back to 30x16
        // like code 0; Q at row 2, column 0 keeps its place at index 2 * columns, for example 100
        // at a width of 50.
        for (int[] size : sizes) {
            assertNull(feed(p, dp(5, 0, size[0])));
            s = feed(p, DRAW);
            assertEquals(size[1], s.getCols());
            assertEquals(size[2], s.getRows());
            assertEquals(size[1] * size[2], s.getCells().length);
            assertEquals(ch('Q'), s.getCells()[2 * size[1]]);
        }

        // 2 clear: no snapshot; the next draw is blank.
        assertNull(feed(p, dp(2)));
        // After a clear every cell of the next draw is 0.
        for (short c : feed(p, DRAW).getCells()) assertEquals(0, c);

        // 1 release: clears and emits at once.
        feed(p, write(0, 0, 0, "A"), DRAW);
        s = feed(p, dp(1));
        assertNotNull(s);
        for (short c : s.getCells()) assertEquals(0, c);
    }

    @Test
    public void fcVariantReplyFromTheFcSetsTheVariant() {
        MspGridParser p = new MspGridParser();
        // Only a reply from the FC with a known 4-byte tag counts.
        assertNull(feed(p, variantReply('<', "BTFL"), variantReply('>', "XXXX"), variantReply('>', "BTF")));
        assertFalse(p.getVariantKnown());
        // ARDUPILOT is the variant before any reply is accepted.
        assertEquals(FcVariant.ARDUPILOT, p.getVariant());

        MspGridSnapshot grid = feed(p, write(0, 0, 0, "A"), DRAW);
        assertEquals(FcVariant.ARDUPILOT, grid.getVariant());
        // A new variant re-emits the last grid under it.
        MspGridSnapshot again = feed(p, variantReply('>', "BTFL"));
        assertTrue(p.getVariantKnown());
        assertEquals(FcVariant.BETAFLIGHT, again.getVariant());
        // The re-emitted grid gets the next sequence number and the same cells.
        assertEquals(grid.getSeq() + 1, again.getSeq());
        assertArrayEquals(grid.getCells(), again.getCells());
        // A repeated variant that doesn't change anything emits nothing.
        assertNull(feed(p, variantReply('>', "BTFL")));

        // Before any grid the variant is kept for later snapshots.
        MspGridParser q = new MspGridParser();
        // A v2 frame also carries the variant reply.
        assertNull(feed(q, mspV2(2, "INAV".getBytes(StandardCharsets.US_ASCII))));
        assertEquals(FcVariant.INAV, feed(q, DRAW).getVariant());
    }

    // ── MAVLink ──

    @Test
    public void mavlinkV1AndV2ChecksumsIncludeCrcExtra() {
        HudFrameParser p = new HudFrameParser();
        // Base mode 0x81 has the 0x80 bit the tests read as armed.
        byte[] hb = heartbeat(5, 2, 3, 0x80 | 0x01);
        // Right bytes, wrong CRC_EXTRA: rejected in both versions.
        assertNull(parse(p, mav1(0, 0, hb), mav2(0, 51, hb)));
        // Index 12 is payload byte 2, changed after the CRC was computed, so the CRC check fails.
        byte[] flipped = mav2(30, 39, attitude(0.1f, 0.2f));
        flipped[12] ^= 1;
        assertNull(parse(p, flipped));
        // A message without CRC_EXTRA is skipped and the next frame still parses.
        MavlinkHudSnapshot s = parse(p, mav2(33, 104, new byte[28]), mav1(0, 50, hb));
        // Message 33 is dropped and the heartbeat behind it still parses with extra 50, where 0
        // and 51 failed above.
        assertNotNull(s);
        assertTrue(s.getArmed());
        assertEquals(5, s.getCustomMode());
        assertEquals(2, s.getMavType());
        // Only the heartbeat counts; the rejected frames and the skipped message add nothing.
        assertEquals(1, p.packetCount);

        // A signed v2 frame carries 13 signature bytes; the frame after it still parses.
        s = parse(p, mav2(30, 39, attitude((float) Math.toRadians(20), (float) Math.toRadians(-10)), true),
                mav2(74, 20, vfrHud(12f, 15f, 100f, 2.5f, 270, 45)));
        // Degrees go in as radians and come back within 0.01; the signed frame and the VFR_HUD
        // raise the count to 3.
        assertEquals(20f, s.getRollDeg(), 0.01f);
        assertEquals(-10f, s.getPitchDeg(), 0.01f);
        assertEquals(270, s.getHeadingDeg());
        assertEquals(3, p.packetCount);

        // A v1 payload shorter than the message is ignored.
        assertNull(parse(p, mav1(30, 39, new byte[6])));
        // A 6-byte ATTITUDE in v1 is not zero-filled and is not counted.
        assertEquals(3, p.packetCount);
    }

    @Test
    public void mavlinkMessagesMapToHudFieldsAndTruncatedV2PayloadsReadAsZero() {
        HudFrameParser p = new HudFrameParser();
        // The second heartbeat comes from autopilot 8, so custom mode 11 and type 1 from the first
        // one stay.
        MavlinkHudSnapshot s = parse(p,
                mav2(0, 50, heartbeat(11, 1, 3, 0x80)),
                // A ground station's heartbeat (autopilot 8, invalid) does not describe the vehicle.
                mav2(0, 50, heartbeat(0, 6, 8, 0)),
                mav2(1, 124, sysStatus(16800, 1520, 80)),
                mav2(24, 24, gpsRaw(47.3977418, 8.5455938, 150, 3, 12)),
                mav2(74, 20, vfrHud(12.5f, 15f, 100f, 2.5f, 90, 45)),
                mav2(147, 154, batteryStatus(1234, 75)));
        assertTrue(s.getArmed());
        assertEquals(11, s.getCustomMode());
        assertEquals(1, s.getMavType());
        // 16800 mV gives 16.8 V, and 1520 gives 15.2 A.
        assertEquals(16.8f, s.getBatteryVolts(), 1e-4f);
        assertEquals(15.2f, s.getBatteryAmps(), 1e-4f);
        // BATTERY_STATUS comes after SYS_STATUS, so its 75 replaces the 80.
        assertEquals(75, s.getBatteryRemainingPct());
        assertEquals(47.3977418, s.getLatDeg(), 1e-7);
        assertEquals(8.5455938, s.getLonDeg(), 1e-7);
        assertEquals(1.5f, s.getGpsHdop(), 1e-4f);
        assertEquals(3, s.getGpsFixType());
        assertEquals(12, s.getSatellites());
        // The first 3D fix seeds home.
        assertTrue(s.getHomeValid());
        assertEquals(47.3977418, s.getHomeLatDeg(), 1e-7);
        assertEquals(12.5f, s.getAirspeedMps(), 1e-4f);
        assertEquals(15f, s.getGroundSpeedMps(), 1e-4f);
        assertEquals(100f, s.getAltitudeMeters(), 1e-4f);
        assertEquals(2.5f, s.getClimbRateMps(), 1e-4f);
        assertEquals(90, s.getHeadingDeg());
        assertEquals(45, s.getThrottlePct());
        assertEquals(1234, s.getMahConsumed());

        // HOME_POSITION overrides the seeded home; 0,0 is rejected.
        assertNull(parse(p, mav2(242, 104, homePosition(0, 0))));
        // The 0,0 frame just above returned null and did not move home; this one replaces the home
        // taken from the first fix.
        s = parse(p, mav2(242, 104, homePosition(47.40, 8.55)));
        assertEquals(47.40, s.getHomeLatDeg(), 1e-7);
        assertEquals(8.55, s.getHomeLonDeg(), 1e-7);
        // An unknown eph (65535) reads as 99.99, not 655.35.
        assertEquals(99.99f, parse(p, mav2(24, 24, gpsRaw(47.4, 8.5, 65535, 3, 12))).getGpsHdop(), 1e-4f);

        // MAVLink 2 drops trailing zero bytes; the missing bytes read as zero, not as old values.
        s = parse(p, mav2(74, 20, truncated(vfrHud(12.5f, 15f, 100f, 2.5f, 90, 0))));
        assertEquals(0, s.getThrottlePct());
        assertEquals(90, s.getHeadingDeg());
        // 1300 is 0x0514, so only the bytes 0x14 and 0x05 are left; the remaining percent at 35
        // must read 0.
        s = parse(p, mav2(147, 154, truncated(batteryStatus(1300, 0))));
        assertEquals(1300, s.getMahConsumed());
        assertEquals(0, s.getBatteryRemainingPct());
        // 16000 mV is 0x3E80 at offsets 14 and 15, so 16 bytes are left and current and remaining
        // are zero-filled.
        s = parse(p, mav2(1, 124, truncated(sysStatus(16000, 0, 0))));
        assertEquals(16.0f, s.getBatteryVolts(), 1e-4f);
        assertEquals(0f, s.getBatteryAmps(), 1e-4f);
        assertEquals(0, s.getBatteryRemainingPct());
    }
}
