/*
 * Parses one RTP packet, given as a byte array, a length and an arrival time in microseconds, and
 * feeds its payload to the session's AccessUnitAssembler. invoke returns at once if the session is
 * closed; otherwise it counts the bytes and then works under the assembler's lock. There it checks
 * the fixed header, skips CSRCs, the extension and padding, and tracks SSRC and sequence
 * continuity. It detects H.264 or H.265 once from the payload and passes each payload to the
 * matching depacketizer. Access units are emitted when the RTP timestamp changes or the marker bit
 * is set, and the session's report runs after the lock is released.
 */
package app.video.decode;

import com.selrovex.gcs.core.contract.VideoCodecType;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import rtp.NalUnits;

/**
 * The bound receiver is cast to VideoStreamSession on every call, so this reference must be built
 * with a session as its receiver.
 */
public final class RtpPacketCallback extends FunctionReferenceImpl implements Function3 {
    public RtpPacketCallback(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object rawPacket, Object packetLength, Object arrivalUs) {
        // Function3 passes untyped arguments; the caller must supply a byte array, a Number length
        // and a Number arrival time in microseconds.
        byte[] packet = (byte[]) rawPacket;
        int length = ((Number) packetLength).intValue();
        long arrivalTime = ((Number) arrivalUs).longValue();
        VideoStreamSession session = (VideoStreamSession) this.receiver;
        // A closed session skips byte counting and the report call.
        if (session.closed.get()) {
            return Unit.INSTANCE;
        }

        // Bytes are counted before any validation, so malformed and duplicate packets are
        // included.
        session.receivedBytes.addAndGet(length);
        AccessUnitAssembler assembler = session.assembler;
        // Every "break parse" leaves only the labeled block, so a dropped packet still releases
        // the lock and reaches session.report.
        synchronized (assembler.lock) {
            parse:
            {
                // RTP fixed header
                if (length < 12 || length > packet.length) break parse;
                int off = 0;
                // The top two bits of byte 0 are the RTP version; anything other than 2 is
                // dropped.
                int version = (packet[off] & 0xFF) >>> 6 & 0x3;
                if (version != 2) break parse;
                // Byte 0 also carries the padding flag, the extension flag and the CSRC count in
                // its low four bits.
                boolean padding = (packet[off] & 0x20) != 0;
                boolean extension = (packet[off] & 0x10) != 0;
                int csrcCount = packet[off] & 0x0F;
                boolean marker = (packet[off + 1] & 0x80) != 0;
                int sequenceNumber = (packet[off + 2] & 0xFF) << 8 | packet[off + 3] & 0xFF;
                // Masked to an unsigned 32-bit value held in a long, so it stays non-negative and
                // compares exactly with the stored rtpTimestamp.
                long timestamp =
                        ((long) (packet[off + 4] & 0xFF) << 24
                                | (long) (packet[off + 5] & 0xFF) << 16
                                | (long) (packet[off + 6] & 0xFF) << 8
                                | (long) (packet[off + 7] & 0xFF)) & 0xFFFF_FFFFL;
                // SSRC is likewise 0 to 2^32-1, which lets lastSsrc use -1 to mean that no packet
                // has been seen yet.
                long ssrc =
                        ((long) (packet[off + 8] & 0xFF) << 24
                                | (long) (packet[off + 9] & 0xFF) << 16
                                | (long) (packet[off + 10] & 0xFF) << 8
                                | (long) (packet[off + 11] & 0xFF)) & 0xFFFF_FFFFL;
                // Each CSRC takes 4 bytes; for example, a count of 2 puts the payload at offset
                // 20.
                int payloadOffset = off + 12 + csrcCount * 4;
                if (payloadOffset > length) break parse;
                if (extension) {
                    if (payloadOffset + 4 > length) break parse;
                    // The extension's 16-bit length counts 32-bit words after its own 4-byte
                    // header; a length of 3 skips 4 + 12 = 16 bytes.
                    int extensionLength = ((packet[payloadOffset + 2] & 0xFF) << 8
                            | packet[payloadOffset + 3] & 0xFF) * 4;
                    payloadOffset += 4 + extensionLength;
                    if (payloadOffset > length) break parse;
                }
                if (padding) {
                    // The last byte gives the padding size including itself; zero, or padding that
                    // would overlap the header, drops the packet. Trimming length also bounds what
                    // the depacketizers read.
                    int paddingLength = packet[length - 1] & 0xFF;
                    if (paddingLength == 0 || payloadOffset + paddingLength > length) break parse;
                    length -= paddingLength;
                }
                int payloadLength = length - payloadOffset;
                // An empty payload is dropped before any sequence or SSRC state changes.
                if (payloadLength <= 0) break parse;

                // Counts structurally valid packets, including duplicates dropped just below.
                assembler.packetCount++;

                // Inter-arrival gap, 0 for the first packet or when arrival time did not increase;
                // a gap of 150 ms or more marks a sequence jump as a likely restart rather than
                // loss.
                long packetDelayUs = assembler.lastArrivalUs > 0 && arrivalTime > assembler.lastArrivalUs
                        ? arrivalTime - assembler.lastArrivalUs
                        : 0;

                boolean discontinuity = false;
                // lastSsrc holds the previous packet's SSRC. A different SSRC means a new stream,
                // so codec state is reset.
                if (assembler.lastSsrc != -1 && assembler.lastSsrc != ssrc) {
                    discontinuity = true;
                    assembler.resetCodecState();
                }
                assembler.lastSsrc = ssrc;

                // Tells the depacketizer that packets were lost just before this one.
                boolean lossBefore = false;

                if (assembler.hasLastSequence) {
                    // Modular 16-bit distance: if the last sequence number was 65534 and this one
                    // is 2, diff is 4, a forward step with 3 packets lost.
                    int diff = (int) (sequenceNumber - assembler.lastSequence) & 0xFFFF;
                    // A duplicate is dropped without updating the arrival time or the last
                    // sequence number.
                    if (diff == 0) {
                        break parse;
                    }
                    // Distances below half the sequence space count as forward.
                    if (diff < 0x8000) {
                        if (diff > 1) {
                            assembler.backwardRun = 0;
                            // A gap counts as loss when it is under 64 or packets are arriving
                            // within 150 ms of each other. A gap of 64 or more after 150 ms of
                            // silence is a restart instead: codec state is reset and no loss is
                            // counted.
                            if (packetDelayUs < 150_000 || diff < 64) {
                                assembler.lostCount += diff - 1;
                                // Loss in the middle of a fragmented NAL unit discards the partial
                                // unit, and skipping is set.
                                if (assembler.fragmenting) {
                                    assembler.resetFragment();
                                    assembler.skipping = true;
                                }
                                // Loss within the same frame's timestamp means the frame is
                                // incomplete, so its remainder is skipped.
                                if (assembler.sawSlice && timestamp == assembler.rtpTimestamp) {
                                    assembler.skipping = true;
                                }
                                // syncedToKeyFrame is true once output has synced to a key frame;
                                // after heavy loss it is cleared, so output waits for the next one.
                                if (diff >= 64) {
                                    assembler.syncedToKeyFrame = false;
                                }
                                lossBefore = true;
                            } else {
                                assembler.resetCodecState();
                                discontinuity = true;
                            }
                        } else {
                            // diff of exactly 1 is the normal case and ends any run of backward
                            // packets.
                            assembler.backwardRun = 0;
                        }
                    } else if (packetDelayUs < 150_000 && (0x1_0000 - diff) < 512) {
                        // Slightly older packets: only treat them as a stream restart after a run of three
                        if (assembler.backwardRun > 0 && ((sequenceNumber - assembler.lastBackwardSequence) & 0xFFFF) >= 1 && ((sequenceNumber - assembler.lastBackwardSequence) & 0xFFFF) < 5) {
                            // The run grows only when this packet is 1 to 4 ahead of the previous
                            // backward one; for example 100, 101, 103 makes a run of 3, and that
                            // third packet triggers a restart.
                            assembler.backwardRun++;
                        } else {
                            assembler.backwardRun = 1;
                        }
                        assembler.lastBackwardSequence = sequenceNumber;
                        // The first two backward packets are dropped without touching
                        // lastSequence, so tracking continues from the newer number.
                        if (assembler.backwardRun < 3) {
                            break parse;
                        }
                        assembler.resetCodecState();
                        discontinuity = true;
                    } else {
                        // A packet more than 512 behind, or one arriving after a long silence, is
                        // a restart at once.
                        assembler.resetCodecState();
                        discontinuity = true;
                    }
                }

                // Reached only by packets that are accepted, so drops leave the reference sequence
                // unchanged.
                assembler.lastSequence = sequenceNumber;
                assembler.hasLastSequence = true;
                assembler.lastArrivalUs = arrivalTime;

                // The discontinuity callback runs under the assembler lock, after the sequence
                // state has been updated.
                if (discontinuity && assembler.onDiscontinuity != null) {
                    assembler.onDiscontinuity.invoke();
                }
                // A new timestamp closes the previous access unit before this payload is added; an
                // unfinished fragment is discarded first.
                if (assembler.sawSlice && timestamp != assembler.rtpTimestamp) {
                    if (assembler.fragmenting) {
                        assembler.resetFragment();
                        assembler.skipping = true;
                    }
                    assembler.emitAccessUnit();
                }
                // The first packet of a unit records its timestamp and arrival time.
                if (!assembler.sawSlice) {
                    assembler.sawSlice = true;
                    assembler.rtpTimestamp = timestamp;
                    assembler.arrivalUs = arrivalTime;
                }

                VideoCodecType codecType;
                // Once detected, the codec is reused without looking at payload bytes again.
                if (assembler.activeCodec != null) {
                    codecType = assembler.activeCodec;
                } else {
                    // Guess the codec from the first two payload bytes
                    if (payloadLength < 2) {
                        codecType = null;
                    } else {
                        int firstByte = packet[payloadOffset] & 0xFF;
                        int secondByte = packet[payloadOffset + 1] & 0xFF;
                        // A set forbidden-zero bit is not a valid NAL header in either codec.
                        if ((firstByte & 0x80) != 0) {
                            codecType = null;
                        } else {
                            // In H.265 the type sits in bits 1 to 6 of byte 0 and temporal id plus
                            // one in the low 3 bits of byte 1; in H.264 the type is the low 5
                            // bits.
                            int h265Type = firstByte >>> 1 & 0x3F;
                            int h265Tid = secondByte & 7;
                            int h264Type = firstByte & 0x1F;
                            // Aggregation packets (H.265 type 48, H.264 STAP-A 24) are accepted
                            // only if their contained units parse. After them come parameter sets:
                            // H.265 VPS 32, SPS 33, PPS 34 with layer 0 and temporal id 0, and
                            // H.264 SPS 7 and PPS 8. Anything else leaves the codec unknown.
                            if (h265Type == 48 && h265Tid >= 1 && NalUnits.isValidAggregationPacket(packet, payloadOffset + 2, length, true)) {
                                codecType = VideoCodecType.H265;
                            } else if (h264Type == 24 && NalUnits.isValidAggregationPacket(packet, payloadOffset + 1, length, false)) {
                                codecType = VideoCodecType.H264;
                            } else if (h265Type == 32 && secondByte == 1 && payloadLength >= 6) {
                                codecType = VideoCodecType.H265;
                            } else if ((h265Type == 33 && payloadLength >= 10 || h265Type == 34 && payloadLength >= 4)
                                    && secondByte == 1) {
                                codecType = VideoCodecType.H265;
                            } else if (h264Type == 7 && payloadLength >= 4) {
                                // Linear search of the 16 entries of SPS_PROFILE_IDCS for the SPS
                                // profile byte; -1 means it was not found.
                                int index = 0;
                                while (true) {
                                    if (index >= 16) {
                                        index = -1;
                                        break;
                                    }
                                    if (secondByte == AccessUnitAssembler.SPS_PROFILE_IDCS[index]) {
                                        break;
                                    }
                                    index++;
                                }
                                codecType = index >= 0 ? VideoCodecType.H264 : null;
                            } else if (h264Type == 8 && payloadLength >= 2 && (firstByte >>> 5 & 3) >= 1) {
                                codecType = VideoCodecType.H264;
                            } else {
                                codecType = null;
                            }
                        }
                    }
                    if (codecType != null) {
                        assembler.activeCodec = codecType;
                    }
                    // Until a codec is known, packets are dropped; a marker also clears partial
                    // slice state so the next frame starts clean.
                    if (codecType == null) {
                        if (marker) {
                            assembler.resetSlice();
                        }
                        break parse;
                    }
                }

                // Both depacketizers get the payload start and the padding-trimmed end, not the
                // payload length.
                switch (codecType) {
                    case H265:
                        assembler.depacketizeH265(packet, payloadOffset, length, timestamp, lossBefore);
                        break;
                    case H264:
                        assembler.depacketizeH264(packet, payloadOffset, length, timestamp, lossBefore);
                        break;
                }
                // The marker ends the access unit; a leftover fragment is discarded before
                // emitting.
                if (marker) {
                    if (assembler.fragmenting) {
                        assembler.resetFragment();
                        assembler.skipping = true;
                    }
                    assembler.emitAccessUnit();
                }
            }
        }
        // Runs for dropped packets as well, outside the assembler lock.
        session.report(false);
        return Unit.INSTANCE;
    }
}
