/*
 * Decodes a byte stream of MAVLink 1 and 2 frames into running HUD telemetry. parse feeds each
 * byte through a four-state machine held in fields (seek magic, header, payload, trailer), so a
 * frame may span several calls and partial data carries over between them. A finished frame whose
 * id has a checksum seed and whose checksum matches is copied into a zero-filled working buffer
 * and decoded into the telemetry fields. Each accepted message then yields a snapshot of all
 * fields, which is stored in lastSnapshot, passed to listener if one is set, and returned if it is
 * the latest from the call. parse has no synchronization and mutates every field it touches.
 */
package app.osd;

import app.ui.compat.CompatHelper;
import com.selrovex.gcs.core.contract.MavlinkHudSnapshot;
import telemetry.HudSnapshotListener;

import java.util.Arrays;

public final class HudFrameParser {
    public boolean armed;
    /**
     * Header bytes after the magic byte; 9 fits the MAVLink 2 header, while MAVLink 1 uses only
     * the first 5.
     */
    public final byte[] headerBuffer;
    public int headerIndex;
    public boolean hasHome;
    public int incompatFlags;
    public HudSnapshotListener listener;
    public int magic;
    /**
     * Zero-filled copy of the payload that the decoders read from; only the first 64 payload bytes
     * are kept.
     */
    public final byte[] messageBuffer;
    public int messageId;
    public int payloadIndex;
    public int payloadLength;
    /**
     * 255 is the largest length the one-byte length field can state, so payloadIndex never runs
     * past this buffer.
     */
    public final byte[] payloadBuffer;
    /**
     * 0 seeks a magic byte, 1 collects the header, 2 the payload and 3 the trailer; the value
     * survives between parse calls.
     */
    public int state;
    /**
     * Holds the 2 checksum bytes plus, for signed frames, the 13 signature bytes.
     */
    public final byte[] trailerBuffer;
    public int trailerIndex;
    public float batteryVoltage;
    public float batteryCurrent;
    public int batteryRemaining;
    public float airspeed;
    public float groundSpeed;
    public float altitude;
    public float climbRate;
    public float pitch;
    public float roll;
    public int heading;
    public int throttle;
    public int mahConsumed;
    public int satellites;
    public int fixType;
    /**
     * 99.99 stands for unknown until a GPS frame reports a value.
     */
    public float hdop = 99.99f;
    public double gpsLatitude;
    public double gpsLongitude;
    public double homeLatitude;
    public double homeLongitude;
    public int flightMode;
    public int mavType;
    /**
     * Incremented together with snapshotCount, once per published frame.
     */
    public long packetCount;
    /**
     * Sequence number stamped into each snapshot, starting at 1.
     */
    public long snapshotCount;
    public MavlinkHudSnapshot lastSnapshot;

    /**
     * This constructor leaves listener null, so snapshots reach callers only through the return
     * value and lastSnapshot. A value of -1 in batteryRemaining and mahConsumed means no value has been
     * received yet.
     */
    public HudFrameParser() {
        this.listener = null;
        this.headerBuffer = new byte[9];
        this.payloadBuffer = new byte[255];
        this.trailerBuffer = new byte[15];
        this.messageBuffer = new byte[64];
        this.batteryRemaining = -1;
        this.mahConsumed = -1;
    }

    /**
     * Consumes up to count bytes and returns the last snapshot published during this call, or null
     * if none; a count past the array end is clamped, and a zero or negative count reads nothing.
     */
    public final MavlinkHudSnapshot parse(int count, byte[] bytes) {
        int byteCount = Math.min(count, bytes.length);
        MavlinkHudSnapshot last = null;
        MavlinkHudSnapshot published = null;
        for (int index = 0; index < byteCount; index++) {
            // Masking gives 0 to 255, since Java bytes are signed.
            int value = bytes[index] & 255;
            switch (this.state) {
                case 0:
                    // 253 starts a MAVLink 2 frame and 254 a MAVLink 1 frame; any other byte is
                    // skipped while seeking.
                    if (value == 253 || value == 254) {
                        this.magic = value;
                        this.headerIndex = 0;
                        this.state = 1;
                        break;
                    }
                    break;
                case 1:
                    // headerIndex stops at headerCapacity, at most 9, so it stays within
                    // headerBuffer.
                    this.headerBuffer[this.headerIndex++] = (byte) value;
                    // MAVLink 1 header after the magic byte is 5 bytes long, MAVLink 2 is 9
                    int headerCapacity = this.magic == 254 ? 5 : 9;
                    if (this.headerIndex == headerCapacity) {
                        // Both versions put the payload length first; v1 has the id at header byte
                        // 4, and v2 has incompat flags at byte 1 and a 24-bit little-endian id in
                        // bytes 6 to 8, so 0x1E 0x00 0x00 gives 30.
                        this.payloadLength = this.headerBuffer[0] & 255;
                        if (this.magic == 254) {
                            this.incompatFlags = 0;
                            this.messageId = this.headerBuffer[4] & 255;
                        } else {
                            this.incompatFlags = this.headerBuffer[1] & 255;
                            this.messageId = (this.headerBuffer[6] & 255) | ((this.headerBuffer[7] & 255) << 8) | ((this.headerBuffer[8] & 255) << 16);
                        }
                        this.payloadIndex = 0;
                        this.trailerIndex = 0;
                        // A zero-length payload goes straight to the trailer.
                        this.state = this.payloadLength > 0 ? 2 : 3;
                        break;
                    } else {
                        break;
                    }
                case 2:
                    this.payloadBuffer[this.payloadIndex++] = (byte) value;
                    if (this.payloadIndex >= this.payloadLength) {
                        this.trailerIndex = 0;
                        this.state = 3;
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (this.trailerIndex < this.trailerBuffer.length) {
                        this.trailerBuffer[this.trailerIndex] = (byte) value;
                    }
                    this.trailerIndex++;
                    // signed MAVLink 2 frames carry a signature after the 2-byte checksum
                    int trailerSize = (this.magic == 253 && (this.incompatFlags & 1) != 0) ? 15 : 2;
                    if (this.trailerIndex >= trailerSize) {
                        // The state resets before validation, so a bad or unknown frame is simply
                        // dropped and the next byte starts a new search for a magic byte.
                        this.state = 0;
                        // Frames whose id has no seed are discarded without computing a checksum.
                        int extra = crcExtraFor(this.messageId);
                        if (extra >= 0) {
                            // The CRC starts at 65535 and runs over the header without the magic
                            // byte, then the payload, then the seed.
                            int crc = 65535;
                            int headerSize = this.magic == 253 ? 9 : 5;
                            for (int i = 0; i < headerSize; i++) {
                                crc = CompatHelper.crc16Update(crc, this.headerBuffer[i] & 255);
                            }
                            for (int i = 0; i < this.payloadLength; i++) {
                                crc = CompatHelper.crc16Update(crc, this.payloadBuffer[i] & 255);
                            }
                            // The result is compared with the first two trailer bytes read
                            // little-endian; on a mismatch the frame is dropped silently.
                            if (CompatHelper.crc16Update(crc, extra) == ((this.trailerBuffer[0] & 255) | ((this.trailerBuffer[1] & 255) << 8))) {
                                int messageId = this.messageId;
                                int payloadLength = this.payloadLength;
                                boolean isV2 = this.magic == 253;
                                byte[] typedBuffer = this.messageBuffer;
                                // Clearing first makes offsets past a short payload read as 0
                                // rather than leftovers from an earlier frame.
                                Arrays.fill(typedBuffer, 0, typedBuffer.length, (byte) 0);
                                int toCopy = Math.min(typedBuffer.length, payloadLength);
                                if (toCopy > 0) {
                                    System.arraycopy(this.payloadBuffer, 0, typedBuffer, 0, toCopy);
                                }
                                // MAVLink 2 may truncate trailing zero bytes, so short v2 payloads are accepted
                                boolean publish = true;
                                switch (messageId) {
                                    case 0:
                                        // Heartbeats from non-autopilot senders (autopilot byte 8 = invalid,
                                        // e.g. a ground station) do not describe the vehicle and are skipped.
                                        if ((payloadLength >= 1 || isV2) && (typedBuffer[5] & 255) != 8) {
                                            // flightMode comes from the 32-bit value at offset 0,
                                            // the vehicle type from byte 4, and armed from bit
                                            // 0x80 of byte 6.
                                            this.flightMode = CompatHelper.readLeInt(0, typedBuffer);
                                            this.mavType = typedBuffer[4] & 255;
                                            this.armed = (typedBuffer[6] & 0x80) != 0;
                                        } else {
                                            publish = false;
                                        }
                                        break;
                                    case 1:
                                        if (payloadLength >= 15 || isV2) {
                                            int batteryVoltage = CompatHelper.readLeShort(14, typedBuffer);
                                            if (batteryVoltage != 65535) {
                                                // Millivolts to volts, so 12600 gives 12.6; 65535
                                                // keeps the previous voltage.
                                                this.batteryVoltage = batteryVoltage / 1000.0f;
                                            }
                                            if (payloadLength >= 17 || isV2) {
                                                // Read as signed 16-bit hundredths, so 1530 gives
                                                // 15.3; negative values keep the previous current.
                                                int batteryCurrent = (short) CompatHelper.readLeShort(16, typedBuffer);
                                                if (batteryCurrent >= 0) {
                                                    this.batteryCurrent = batteryCurrent / 100.0f;
                                                }
                                            }
                                            // Signed byte at offset 30; a v1 frame shorter than 31
                                            // bytes keeps the previous value, and a short v2 frame
                                            // sets 0.
                                            if (payloadLength >= 31) {
                                                this.batteryRemaining = typedBuffer[30];
                                            } else if (isV2) {
                                                this.batteryRemaining = 0;
                                            }
                                        } else {
                                            publish = false;
                                        }
                                        break;
                                    case 24:
                                        if (payloadLength >= 22 || isV2) {
                                            // Degrees times 10^7, so 473977418 gives 47.3977418.
                                            this.gpsLatitude = CompatHelper.readLeInt(8, typedBuffer) * 1.0E-7d;
                                            this.gpsLongitude = CompatHelper.readLeInt(12, typedBuffer) * 1.0E-7d;
                                            // Hundredths, e.g. 150 gives 1.5.
                                            // 65535 means unknown and gives 99.99, as when no GPS frame came.
                                            int eph = CompatHelper.readLeShort(20, typedBuffer);
                                            this.hdop = eph != 65535 ? eph / 100.0f : 99.99f;
                                            if (payloadLength >= 29 || isV2) {
                                                this.fixType = typedBuffer[28] & 255;
                                            }
                                            if (payloadLength >= 30 || isV2) {
                                                this.satellites = typedBuffer[29] & 255;
                                            }
                                            // GPS seeds the home position only once. It needs
                                            // a 3D fix (fix type 3 or more) away from 0,0.
                                            // fixType may still hold an earlier frame's value
                                            // when this frame is too short to carry it.
                                            if (!this.hasHome && this.fixType >= 3 && (Math.abs(this.gpsLatitude) > 1.0E-5d || Math.abs(this.gpsLongitude) > 1.0E-5d)) {
                                                this.homeLatitude = this.gpsLatitude;
                                                this.homeLongitude = this.gpsLongitude;
                                                this.hasHome = true;
                                            }
                                        } else {
                                            publish = false;
                                        }
                                        break;
                                    case 30:
                                        if (payloadLength >= 8 || isV2) {
                                            // Radians to degrees via 180/pi, so 0.5 gives about
                                            // 28.65.
                                            this.roll = Float.intBitsToFloat(CompatHelper.readLeInt(4, typedBuffer)) * 57.29578f;
                                            this.pitch = Float.intBitsToFloat(CompatHelper.readLeInt(8, typedBuffer)) * 57.29578f;
                                        } else {
                                            publish = false;
                                        }
                                        break;
                                    case 74:
                                        if (payloadLength >= 8 || isV2) {
                                            // The four floats are stored unscaled; with a v1
                                            // payload shorter than 20 bytes, the fields past its
                                            // end read as 0 from the cleared buffer.
                                            this.airspeed = Float.intBitsToFloat(CompatHelper.readLeInt(0, typedBuffer));
                                            this.groundSpeed = Float.intBitsToFloat(CompatHelper.readLeInt(4, typedBuffer));
                                            this.altitude = Float.intBitsToFloat(CompatHelper.readLeInt(8, typedBuffer));
                                            this.climbRate = Float.intBitsToFloat(CompatHelper.readLeInt(12, typedBuffer));
                                            // Heading is read signed, throttle unsigned.
                                            this.heading = (short) CompatHelper.readLeShort(16, typedBuffer);
                                            this.throttle = CompatHelper.readLeShort(18, typedBuffer);
                                        } else {
                                            publish = false;
                                        }
                                        break;
                                    case 147:
                                        if (payloadLength >= 4 || isV2) {
                                            // Signed 32-bit value at offset 0.
                                            int consumed = CompatHelper.readLeInt(0, typedBuffer);
                                            // Negative values are ignored and the previous mahConsumed is
                                            // kept.
                                            if (consumed >= 0) {
                                                this.mahConsumed = consumed;
                                            }
                                            // Byte 35 is read when the payload contains it, and as 0 from a truncated v2
                                            // payload; negative values are ignored.
                                            if (payloadLength >= 36 || isV2) {
                                                byte remaining = typedBuffer[35];
                                                if (remaining >= 0) {
                                                    this.batteryRemaining = remaining;
                                                }
                                            }
                                        } else {
                                            publish = false;
                                        }
                                        break;
                                    case 242:
                                        if (payloadLength >= 8 || isV2) {
                                            // Uses the same 10^7 scaling as GPS and overwrites any
                                            // home set earlier, including one seeded from GPS.
                                            double lat = CompatHelper.readLeInt(0, typedBuffer) * 1.0E-7d;
                                            double lon = CompatHelper.readLeInt(4, typedBuffer) * 1.0E-7d;
                                            if (Math.abs(lat) > 1.0E-5d || Math.abs(lon) > 1.0E-5d) {
                                                this.homeLatitude = lat;
                                                this.homeLongitude = lon;
                                                this.hasHome = true;
                                            } else {
                                                // Coordinates within 1e-5 of 0,0 count as unset, and
                                                // the frame publishes nothing.
                                                publish = false;
                                            }
                                        } else {
                                            publish = false;
                                        }
                                        break;
                                    default:
                                        // An id that has a seed but no case here passes the
                                        // checksum yet publishes nothing.
                                        publish = false;
                                        break;
                                }
                                // Each snapshot carries every current field, so values from
                                // earlier messages of other types are repeated in it.
                                if (publish) {
                                    this.packetCount++;
                                    this.snapshotCount++;
                                    MavlinkHudSnapshot snapshot = new MavlinkHudSnapshot(
                                        this.snapshotCount, this.armed, this.flightMode, this.mavType,
                                        this.batteryVoltage, this.batteryCurrent, this.batteryRemaining,
                                        this.fixType, this.satellites, this.altitude, this.groundSpeed,
                                        this.heading, this.throttle, this.roll, this.pitch, this.airspeed,
                                        this.climbRate, this.hdop, this.gpsLatitude, this.gpsLongitude,
                                        this.hasHome, this.homeLatitude, this.homeLongitude, this.mahConsumed
                                    );
                                    this.lastSnapshot = snapshot;
                                    published = snapshot;
                                    // The listener runs synchronously on the parsing thread before
                                    // the next byte is processed.
                                    HudSnapshotListener snapshotListener = this.listener;
                                    if (snapshotListener != null) {
                                        snapshotListener.onSnapshot(snapshot);
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    // An unknown state resets the machine and discards the current byte.
                    this.state = 0;
                    break;
            }
            if (published != null) {
                last = published;
            }
        }
        return last;
    }

    // CRC_EXTRA seed for each handled message id; -1 means the message is ignored
    private final int crcExtraFor(int messageId) {
        switch (messageId) {
            case 0:
                return 50;
            case 1:
                return 124;
            case 2:
                return 137;
            case 24:
                return 24;
            case 30:
                return 39;
            case 74:
                return 20;
            case 147:
                return 154;
            case 242:
                return 104;
            default:
                return -1;
        }
    }
}
