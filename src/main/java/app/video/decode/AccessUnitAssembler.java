/*
 * Rebuilds H.264 or H.265 access units from RTP payloads and hands each finished one, as an Annex
 * B byte array wrapped in AccessUnit, to sink. depacketizeH264 and depacketizeH265 split
 * single-NAL, aggregation and fragmentation payloads into whole NAL units and pass them to
 * handleH264Nal or handleH265Nal. Those store parameter sets, reading the picture size from each
 * SPS, and append every other unit to nalUnits. emitAccessUnit then joins the gathered units,
 * putting the stored parameter sets first on key frames, and clears the per-unit state through
 * resetSlice. The skipping flag, set by malformed or broken payloads, makes that emit drop the
 * whole unit; reset and resetCodecState return the shared state to its starting values.
 */
package app.video.decode;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import util.AnnexB;

import com.selrovex.gcs.core.contract.AccessUnit;
import com.selrovex.gcs.core.contract.VideoCodecType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class AccessUnitAssembler {
    /**
     * Four-byte Annex B start code written before every NAL unit in nalUnits; the size estimate in
     * emitAccessUnit counts 4 bytes per unit to match.
     */
    public static final byte[] START_CODE = {0, 0, 0, 1};
    public static final int[] SPS_PROFILE_IDCS = new int[]{44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 134, 135, 138, 139, 244};
    public final Function0 onDiscontinuity;
    public final Function1 sink;
    /**
     * Monitor that reset holds while it clears all state.
     */
    public final Object lock;
    public final VideoCodecType codec;
    /**
     * codec is the configured type; activeCodec is the one emitAccessUnit uses, and both reset and
     * resetCodecState set it back to codec.
     */
    public VideoCodecType activeCodec;
    public boolean sawSlice;
    /**
     * Set when a packet of the current access unit was empty, malformed or broke a fragment;
     * emitAccessUnit then discards the unit instead of emitting it.
     */
    public boolean skipping;
    public boolean hasVcl;
    /**
     * True once the current unit holds an IDR slice (H.264) or an IDR or CRA picture (H.265).
     */
    public boolean idr;
    public long rtpTimestamp;
    public long arrivalUs;
    public boolean hasLastSequence;
    public boolean fragmenting;
    public long fragmentTimestamp;
    /**
     * -1 while no fragmented NAL unit is being rebuilt; otherwise the original NAL type taken from
     * the FU header at the start packet.
     */
    public int fragmentNalType;
    public long lastSsrc;
    public long lastArrivalUs;
    public volatile long lastSequence;
    public volatile long lastFrameTime;
    /**
     * Picture size from the latest SPS, 1280x720 until one parses.
     */
    public int width;
    public int height;
    public byte[] sps;
    public byte[] pps;
    public byte[] vps;
    public byte[] spsH265;
    public byte[] ppsH265;
    /**
     * Holds the NAL unit being rebuilt from FU packets, rebuilt header byte or bytes first, then
     * the payload of each fragment in order.
     */
    public final ByteArrayOutputStream fragmentBuffer;
    /**
     * byte[] NAL units of the current access unit in arrival order; parameter sets stay in their
     * own fields and are never added here.
     */
    public final ArrayList nalUnits;
    public int spsCount;
    public int ppsCount;
    public int sliceCount;
    /**
     * False until a key frame with complete parameter sets is emitted; while false, emitAccessUnit
     * drops every other unit.
     */
    public boolean syncedToKeyFrame;
    public long packetCount;
    public long lostCount;
    public int backwardRun;
    public int lastBackwardSequence;

    /**
     * Starts with no fragment open (type -1), no SSRC or arrival time seen (-1) and the 1280x720
     * default size.
     */
    public AccessUnitAssembler(VideoCodecType codec, Function0 onDiscontinuity, Function1 sink) {
        this.onDiscontinuity = onDiscontinuity;
        this.sink = sink;
        this.lock = new Object();
        this.codec = codec;
        this.activeCodec = codec;
        this.lastSsrc = -1L;
        this.lastArrivalUs = -1L;
        this.width = 1280;
        this.height = 720;
        this.nalUnits = new ArrayList(8);
        this.fragmentNalType = -1;
        this.fragmentBuffer = new ByteArrayOutputStream(65536);
    }

    /**
     * Full reset under lock: clears parameter sets, sync, packet and loss counters, backward-run
     * tracking and the picture size, then the current unit and any fragment.
     */
    public static void reset(AccessUnitAssembler assembler) {
        synchronized (assembler.lock) {
            assembler.hasLastSequence = false;
            assembler.sliceCount = 0;
            assembler.lastSsrc = -1L;
            assembler.lastArrivalUs = -1L;
            assembler.spsCount = 0;
            assembler.ppsCount = 0;
            assembler.syncedToKeyFrame = false;
            assembler.packetCount = 0L;
            assembler.lostCount = 0L;
            assembler.backwardRun = 0;
            assembler.lastBackwardSequence = 0;
            assembler.activeCodec = assembler.codec;
            assembler.sps = null;
            assembler.pps = null;
            assembler.vps = null;
            assembler.spsH265 = null;
            assembler.ppsH265 = null;
            assembler.width = 1280;
            assembler.height = 720;
            assembler.resetSlice();
            assembler.resetFragment();
        }
    }

    /**
     * Drops the current unit's NAL units and flags but keeps parameter sets and sync state; every
     * path through emitAccessUnit ends here.
     */
    public final void resetSlice() {
        this.sawSlice = false;
        this.rtpTimestamp = 0L;
        this.arrivalUs = 0L;
        this.hasVcl = false;
        this.idr = false;
        this.skipping = false;
        this.nalUnits.clear();
    }

    /**
     * Abandons any half-built fragmented NAL unit; ByteArrayOutputStream.reset keeps the buffer's
     * capacity for the next one.
     */
    public final void resetFragment() {
        this.fragmenting = false;
        this.fragmentTimestamp = 0L;
        this.fragmentNalType = -1;
        this.fragmentBuffer.reset();
    }

    /**
     * Joins the current unit into one Annex B payload and sends it to sink, or discards it when it
     * has no slice, was marked skipping, or comes before sync.
     */
    public final void emitAccessUnit() {
        // ByteArrayOutputStream.write(byte[]) declares IOException; anything thrown is passed on unchanged.
        try {
            VideoCodecType codecType = this.activeCodec;
            boolean vcl = this.hasVcl;
            boolean keyFrame = this.idr;
            boolean skip = this.skipping;
            long rtpTimestamp = this.rtpTimestamp;
            long captureTimeUs = this.arrivalUs;
            // No codec, no slice or no NAL units means nothing decodable, so the gathered units
            // are dropped; for example a unit holding only SEI.
            if (codecType != null && vcl && !this.nalUnits.isEmpty()) {
                if (skip) {
                    // A damaged key frame breaks sync: frames after it may reference it, so output
                    // waits for the next intact key frame.
                    if (keyFrame) {
                        this.syncedToKeyFrame = false;
                    }

                    this.resetSlice();
                } else {
                    boolean hasConfig;
                    switch (codecType) {
                        case H264:
                            hasConfig = this.sps != null && this.pps != null;
                            break;
                        case H265:
                            hasConfig = this.vps != null && this.spsH265 != null && this.ppsH265 != null;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }

                    // Output starts at the first key frame that has its parameter sets.
                    if (!this.syncedToKeyFrame) {
                        if (!keyFrame || !hasConfig) {
                            this.resetSlice();
                            return;
                        }

                        this.syncedToKeyFrame = true;
                    } else if (keyFrame && !hasConfig) {
                        this.resetSlice();
                        return;
                    }

                    // Initial capacity: parameter set bytes plus 4 start-code bytes each (8 for
                    // SPS and PPS, 12 for VPS, SPS and PPS), then 4 plus the length of each unit.
                    // Example, H.264 key frame with a 10-byte SPS, 5-byte PPS and one 1000-byte
                    // slice: 10 + 5 + 8 + 1004 = 1027. It only sizes the stream, which grows if
                    // the guess is short.
                    int requiredSize = 0;
                    if (keyFrame) {
                        switch (codecType) {
                            case H264: {
                                byte[] params = this.sps;
                                int paramsSize = params != null ? params.length : 0;
                                params = this.pps;
                                paramsSize += params != null ? params.length : 0;
                                requiredSize += paramsSize + 8;
                                break;
                            }
                            case H265: {
                                byte[] params = this.vps;
                                int paramsSize = params != null ? params.length : 0;
                                params = this.spsH265;
                                paramsSize += params != null ? params.length : 0;
                                params = this.ppsH265;
                                paramsSize += params != null ? params.length : 0;
                                requiredSize += paramsSize + 12;
                                break;
                            }
                        }
                    }

                    ArrayList units = this.nalUnits;
                    int unitCount = units.size();

                    for (int index = 0; index < unitCount; ++index) {
                        byte[] unit = (byte[])units.get(index);
                        requiredSize += 4 + unit.length;
                    }

                    int initialSize = Math.max(requiredSize, 64);
                    ByteArrayOutputStream annexBFrame = new ByteArrayOutputStream(initialSize);
                    byte[] csd0 = null;
                    byte[] csd1 = null;
                    if (keyFrame && hasConfig) {
                        switch (codecType) {
                            case H264:
                                // For H.264 the SPS and PPS reach AccessUnit separately, as
                                // csd0 and csd1. For H.265 all three go in
                                // csd0 and csd1 stays null.
                                csd0 = AnnexB.withStartCodes(new byte[][]{this.sps});
                                csd1 = AnnexB.withStartCodes(new byte[][]{this.pps});
                                annexBFrame.write(csd0);
                                annexBFrame.write(csd1);
                                break;
                            case H265:
                                csd0 = AnnexB.withStartCodes(new byte[][]{this.vps, this.spsH265, this.ppsH265});
                                annexBFrame.write(csd0);
                                break;
                            default:
                                break;
                        }
                    }

                    int writeCount = units.size();

                    for (int index = 0; index < writeCount; ++index) {
                        byte[] unit = (byte[])units.get(index);
                        annexBFrame.write(START_CODE);
                        annexBFrame.write(unit);
                    }

                    byte[] payload = annexBFrame.toByteArray();
                    int payloadSize = payload.length;
                    // width and height are those of the most recent SPS parsed, or the 1280x720
                    // default.
                    AccessUnit accessUnit = new AccessUnit(codecType, payload, payloadSize, rtpTimestamp, captureTimeUs, keyFrame, false, csd0, csd1, this.width, this.height);
                    // State is cleared before the hand-off, so if sink throws, the next unit
                    // still starts empty.
                    this.resetSlice();
                    this.sink.invoke(accessUnit);
                }
            } else {
                this.resetSlice();
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions from write or sink leave this method as they are, without
            // wrapping.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clears parameter sets, sync, codec and backward-run state plus the current unit and
     * fragment, without taking lock; unlike reset it keeps the packet and loss counters,
     * sliceCount, lastSsrc, lastArrivalUs, lastBackwardSequence and the last picture size.
     */
    public final void resetCodecState() {
        this.hasLastSequence = false;
        this.spsCount = 0;
        this.ppsCount = 0;
        this.syncedToKeyFrame = false;
        this.backwardRun = 0;
        this.activeCodec = this.codec;
        this.sps = null;
        this.pps = null;
        this.vps = null;
        this.spsH265 = null;
        this.ppsH265 = null;
        this.resetSlice();
        this.resetFragment();
    }

    /**
     * Routes one whole H.264 NAL unit by its 5-bit type: SPS (7) and PPS (8) replace the stored
     * copies, types 1 to 5 are slices with 5 marking an IDR, and every other unit, slice or not,
     * is appended to nalUnits.
     */
    public final void handleH264Nal(int type, byte[] nal) {
        switch (type) {
            case 7:
                this.sps = nal;
                // The parser catches everything, so a bad SPS only yields 1280x720 here.
                Pair dims = this.parseH264SpsDimensions(nal);
                this.width = ((Number)dims.getFirst()).intValue();
                this.height = ((Number)dims.getSecond()).intValue();
                break;
            case 8:
                this.pps = nal;
                break;
            default:
                if (1 <= type && type < 6) {
                    this.hasVcl = true;
                    if (type == 5) {
                        this.idr = true;
                    }
                }

                this.nalUnits.add(nal);
        }

    }

    /**
     * Same routing for H.265: VPS (32), SPS (33) and PPS (34) are stored; types 0 to 31 are VCL,
     * with 19 and 20 (IDR) and 21 (CRA) marking a key frame; other units are appended unchanged.
     */
    public final void handleH265Nal(int type, byte[] nal) {
        switch (type) {
            case 32:
                this.vps = nal;
                break;
            case 33:
                this.spsH265 = nal;
                Pair dims = this.parseH265SpsDimensions(nal);
                this.width = ((Number)dims.getFirst()).intValue();
                this.height = ((Number)dims.getSecond()).intValue();
                break;
            case 34:
                this.ppsH265 = nal;
                break;
            default:
                if (0 <= type && type < 32) {
                    this.hasVcl = true;
                    switch (type) {
                        case 19:
                        case 20:
                        case 21:
                            this.idr = true;
                            break;
                        default:
                            break;
                    }
                }

                this.nalUnits.add(nal);
        }

    }

    /**
     * Parses one H.264 RTP payload buffer[start, end): types 1 to 23 are whole NAL units, 24 is
     * STAP-A and 28 is FU-A; other types are ignored without marking the unit. lossBefore is
     * checked only for FU-A continuations.
     */
    public final void depacketizeH264(byte[] buffer, int start, int end, long timestamp, boolean lossBefore) {
        int length = end - start;
        if (length < 1) {
            this.skipping = true;
        } else {
            byte header = buffer[start];
            int nalType = header & 31;
            if (1 <= nalType && nalType < 24) {
                // A whole NAL arriving while a fragment is open means that fragment's end packet
                // never came, so the fragment is dropped and the unit marked.
                if (this.fragmenting) {
                    this.resetFragment();
                    this.skipping = true;
                }

                // Copied out so the stored NAL does not share buffer.
                byte[] nal = ArraysKt.copyOfRange(buffer, start, end);
                this.handleH264Nal(nalType, nal);
            } else if (nalType == 24) {
                // STAP-A: NAL units each prefixed with a 16-bit size
                if (this.fragmenting) {
                    this.resetFragment();
                    this.skipping = true;
                }

                // Starts after the one-byte STAP-A header; a trailing single byte too short for a
                // size field is ignored.
                for (int offset = start + 1; offset + 2 <= end; ) {
                    int nalSize = (buffer[offset] & 255) << 8 | buffer[offset + 1] & 255;
                    offset += 2;
                    // A zero size or one running past end stops the loop and marks the unit; units
                    // already taken out stay in nalUnits.
                    if (nalSize < 1 || offset + nalSize > end) {
                        this.skipping = true;
                        break;
                    }

                    int innerType = buffer[offset] & 31;
                    byte[] innerNal = ArraysKt.copyOfRange(buffer, offset, offset + nalSize);
                    this.handleH264Nal(innerType, innerNal);
                    offset += nalSize;
                }
            } else if (nalType == 28) {
                // FU-A: one NAL unit split over several packets
                if (length < 3) {
                    this.resetFragment();
                    this.skipping = true;
                    return;
                }

                byte fuHeader = buffer[start + 1];
                boolean startBit = (fuHeader & 128) != 0;
                boolean endBit = (fuHeader & 64) != 0;
                int fragType = fuHeader & 31;
                ByteArrayOutputStream stream = this.fragmentBuffer;
                if (startBit) {
                    if (this.fragmenting) {
                        this.resetFragment();
                        this.skipping = true;
                    }

                    stream.reset();
                    // Rebuilds the original NAL header: F and NRI bits (mask 224) from the FU
                    // indicator, type from the FU header. Example: indicator 0x7C with FU header
                    // 0x85 (start bit, type 5) gives 0x60 | 5 = 0x65.
                    stream.write((header & 224 | fragType) & 255);
                    stream.write(buffer, start + 2, end - start - 2);
                    this.fragmenting = true;
                    this.fragmentTimestamp = timestamp;
                    this.fragmentNalType = fragType;
                } else {
                    // Continuations join only an open fragment with the same timestamp and type,
                    // with no packet lost before them. Anything else drops the fragment and skips
                    // the unit.
                    if (!lossBefore && this.fragmenting && this.fragmentTimestamp == timestamp && this.fragmentNalType == fragType) {
                        stream.write(buffer, start + 2, end - start - 2);
                    } else {
                        this.resetFragment();
                        this.skipping = true;
                        return;
                    }
                }

                // The rebuilt NAL is finished here, also when start and end bits are on the same
                // packet; its type is the fragmentNalType saved at the start packet.
                if (endBit && this.fragmenting) {
                    byte[] nal = stream.toByteArray();
                    int typeOnFinish = this.fragmentNalType;
                    // Cleared before handing on, so the next FU start is not taken as an
                    // interrupted fragment.
                    this.resetFragment();
                    this.handleH264Nal(typeOnFinish, nal);
                }
            }
        }

    }

    /**
     * Same flow as depacketizeH264 for the two-byte H.265 payload header: types 0 to 47 are whole
     * NAL units, 48 aggregation and 49 fragmentation; higher types are ignored.
     */
    public final void depacketizeH265(byte[] buffer, int start, int end, long timestamp, boolean lossBefore) {
        int length = end - start;
        if (length < 2) {
            this.skipping = true;
        } else {
            int first = buffer[start] & 255;
            int second = buffer[start + 1] & 255;
            // The type is bits 1 to 6 of the first header byte; e.g. a first byte of 0x62 gives
            // (0x62 >>> 1) & 63 = 49.
            int nalType = first >>> 1 & 63;
            if (0 <= nalType && nalType < 48) {
                if (this.fragmenting) {
                    this.resetFragment();
                    this.skipping = true;
                }

                byte[] nal = ArraysKt.copyOfRange(buffer, start, end);
                this.handleH265Nal(nalType, nal);
            } else if (nalType == 48) {
                // Aggregation packet: NAL units each prefixed with a 16-bit size
                if (this.fragmenting) {
                    this.resetFragment();
                    this.skipping = true;
                }

                // Starts after the two-byte payload header; each inner unit must be at least 2
                // bytes, its own NAL header.
                for (int offset = start + 2; offset + 2 <= end; ) {
                    int nalSize = (buffer[offset] & 255) << 8 | buffer[offset + 1] & 255;
                    offset += 2;
                    if (nalSize < 2 || offset + nalSize > end) {
                        this.skipping = true;
                        break;
                    }

                    int innerType = (buffer[offset] & 255) >>> 1 & 63;
                    byte[] innerNal = ArraysKt.copyOfRange(buffer, offset, offset + nalSize);
                    this.handleH265Nal(innerType, innerNal);
                    offset += nalSize;
                }
            } else if (nalType == 49) {
                // Fragmentation unit: one NAL unit split over several packets
                if (length < 4) {
                    this.resetFragment();
                    this.skipping = true;
                    return;
                }

                byte fuHeader = buffer[start + 2];
                boolean startBit = (fuHeader & 128) != 0;
                boolean endBit = (fuHeader & 64) != 0;
                int fragType = fuHeader & 63;
                ByteArrayOutputStream stream = this.fragmentBuffer;
                if (startBit) {
                    if (this.fragmenting) {
                        this.resetFragment();
                        this.skipping = true;
                    }

                    stream.reset();
                    // Keeps the forbidden bit and top layer-id bit of the payload header (mask
                    // 129) and puts the FU type in bits 1 to 6; the second header byte is copied
                    // as is. Example: header 0x62 0x01 with FU header 0x93 (start bit, type 19)
                    // yields 0x26 0x01.
                    int fuNalHeader0 = first & 129 | fragType << 1;
                    stream.write(fuNalHeader0 & 255);
                    stream.write(second & 255);
                    stream.write(buffer, start + 3, end - start - 3);
                    this.fragmenting = true;
                    this.fragmentTimestamp = timestamp;
                    this.fragmentNalType = fragType;
                } else {
                    if (!lossBefore && this.fragmenting && this.fragmentTimestamp == timestamp && this.fragmentNalType == fragType) {
                        stream.write(buffer, start + 3, end - start - 3);
                    } else {
                        this.resetFragment();
                        this.skipping = true;
                        return;
                    }
                }

                if (endBit && this.fragmenting) {
                    byte[] nal = stream.toByteArray();
                    int typeOnFinish = this.fragmentNalType;
                    this.resetFragment();
                    this.handleH265Nal(typeOnFinish, nal);
                }
            }
        }

    }

    // Reads the cropped picture size from an H.264 SPS; falls back to 1280x720.
    private Pair parseH264SpsDimensions(byte[] nal) {
        // Any Throwable raised while reading, such as running out of bits, falls back to the
        // default size.
        try {
            if (nal.length < 5) {
                return new Pair(1280, 720);
            }

            // Skips the one-byte NAL header and removes emulation-prevention bytes before reading
            // bits.
            byte[] sps = AnnexB.unescapeRbsp(nal, 1, nal.length);
            BitReader br = new BitReader(sps);
            // profile_idc is read; constraint flags and level_idc are skipped and
            // seq_parameter_set_id is read and ignored.
            int profileIdc = br.readBits(8);
            br.skipBits(8);
            br.skipBits(8);
            br.readUe();
            int chromaArrayType = 0;
            int chromaFormatIdc;
            int separateColourPlaneFlag;
            // Only these profiles carry chroma format and scaling matrix fields.
            if (profileIdc != 44 && profileIdc != 83 && profileIdc != 86 && profileIdc != 100 && profileIdc != 110 && profileIdc != 118 && profileIdc != 122 && profileIdc != 128
                    && profileIdc != 244 && profileIdc != 134 && profileIdc != 135 && profileIdc != 138 && profileIdc != 139) {
                chromaFormatIdc = 1;
                separateColourPlaneFlag = 0;
            } else {
                // chroma_format_idc, then separate_colour_plane_flag only for 4:4:4, then both bit
                // depths, the transform bypass flag and the scaling matrix flag.
                chromaFormatIdc = br.readUe();
                separateColourPlaneFlag = chromaFormatIdc == 3 ? br.readBit() : 0;
                br.readUe();
                br.readUe();
                br.skipBits(1);
                if (br.readBit() == 1) {
                    // Eight scaling lists, or twelve for 4:4:4; each present list of 16 or 64
                    // entries is read as delta-coded values only to move past it, and no further
                    // entries are read once nextScale reaches 0.
                    int count = chromaFormatIdc != 3 ? 8 : 12;

                    for (int list = 0; list < count; ++list) {
                        if (br.readBit() == 1) {
                            int size = list < 6 ? 16 : 64;
                            int nextScale = 8;
                            int lastScale = 8;

                            for (int j = 0; j < size; ++j) {
                                if (nextScale != 0) {
                                    nextScale = (br.readSe() + lastScale + 256) % 256;
                                }

                                if (nextScale != 0) {
                                    lastScale = nextScale;
                                }
                            }
                        }
                    }
                }
            }

            // log2_max_frame_num, then the picture order count fields, whose layout depends on
            // pic_order_cnt_type.
            br.readUe();
            int picOrderCntType = br.readUe();
            if (picOrderCntType != 0) {
                if (picOrderCntType == 1) {
                    br.skipBits(1);
                    br.readSe();
                    br.readSe();
                    int cycleLength = br.readUe();

                    for (int j = 0; j < cycleLength; ++j) {
                        br.readSe();
                    }
                }
            } else {
                br.readUe();
            }

            // max_num_ref_frames and the gaps-in-frame-num flag.
            br.readUe();
            br.skipBits(1);
            int widthInMbsMinus1 = br.readUe();
            int heightInMapUnitsMinus1 = br.readUe();
            int frameMbsOnly = br.readBit();
            if (frameMbsOnly == 0) {
                br.skipBits(1);
            }

            br.skipBits(1);
            int cropLeft;
            int cropRight;
            int cropTop;
            int cropBottom;
            if (br.readBit() == 1) {
                cropLeft = br.readUe();
                cropRight = br.readUe();
                cropTop = br.readUe();
                cropBottom = br.readUe();
            } else {
                cropBottom = 0;
                cropLeft = 0;
                cropRight = 0;
                cropTop = 0;
            }

            if (separateColourPlaneFlag == 0) {
                chromaArrayType = chromaFormatIdc;
            }

            // Interlaced streams (frame_mbs_only 0) code height in field map units, doubling both
            // the height and the vertical crop step.
            int fieldFactor = 2 - frameMbsOnly;
            int subWidth = chromaArrayType == 0 || chromaFormatIdc != 1 && chromaFormatIdc != 2 ? 1 : 2;
            int subHeight = chromaArrayType == 0 || chromaFormatIdc != 1 ? 1 : 2;
            // Example for 1080p: width in macroblocks minus 1 = 119 gives 1920; height 67 with
            // frame_mbs_only 1 gives 68 * 16 = 1088, and crop_bottom 4 with 4:2:0 (subHeight 2)
            // removes 8, giving 1080.
            int width = (widthInMbsMinus1 + 1) * 16 - (cropLeft + cropRight) * subWidth;
            int height = (heightInMapUnitsMinus1 + 1) * fieldFactor * 16 - (cropTop + cropBottom) * (subHeight * fieldFactor);
            // Sizes outside 64..7680 by 64..4320 are taken as misparsed and replaced by the
            // default.
            if (64 <= width && width < 7681 && 64 <= height && height < 4321) {
                return new Pair(width, height);
            }

            return new Pair(1280, 720);
        } catch (Throwable ignored) {
            return new Pair(1280, 720);
        }
    }

    // Reads the cropped picture size from an H.265 SPS; falls back to 1280x720.
    private Pair parseH265SpsDimensions(byte[] nal) {
        try {
            // Shorter NAL units fall back to the default at once.
            if (nal.length < 16) {
                return new Pair(1280, 720);
            }

            // Skips the two-byte NAL header, then reads the VPS id (4 bits), max_sub_layers_minus1
            // (3 bits), the nesting flag and the 96-bit general profile, tier and level.
            byte[] rbspData = AnnexB.unescapeRbsp(nal, 2, nal.length);
            BitReader reader = new BitReader(rbspData);
            reader.skipBits(4);
            int maxSubLayersMinus1 = reader.readBits(3);
            reader.skipBits(1);
            reader.skipBits(96);
            // Per sub-layer presence flags; when any sub-layers exist, 2-bit reserved slots pad
            // them to eight entries before the optional sub-layer profile (88 bits) and level (8
            // bits) fields.
            boolean[] profilePresent = new boolean[maxSubLayersMinus1];
            boolean[] levelPresent = new boolean[maxSubLayersMinus1];

            for (int layer = 0; layer < maxSubLayersMinus1; ++layer) {
                profilePresent[layer] = reader.readBit() == 1;
                levelPresent[layer] = reader.readBit() == 1;
            }

            if (maxSubLayersMinus1 > 0) {
                for (int layer = maxSubLayersMinus1; layer < 8; ++layer) {
                    reader.skipBits(2);
                }
            }

            for (int layer = 0; layer < maxSubLayersMinus1; ++layer) {
                if (profilePresent[layer]) {
                    reader.skipBits(88);
                }

                if (levelPresent[layer]) {
                    reader.skipBits(8);
                }
            }

            // SPS id, then chroma_format_idc; 4:4:4 carries a separate colour plane flag.
            reader.readUe();
            int chromaFormatIdc = reader.readUe();
            if (chromaFormatIdc == 3) {
                reader.skipBits(1);
            }

            // Luma width and height in samples; conformance window offsets are in chroma units,
            // doubled horizontally for 4:2:0 and 4:2:2 and vertically for 4:2:0. Example: height
            // 1088 with bottom offset 4 in 4:2:0 gives 1080.
            int picWidthValue = reader.readUe();
            int picHeightValue = reader.readUe();
            if (reader.readBit() == 1) {
                int cropLeft = reader.readUe();
                int cropRight = reader.readUe();
                int cropTop = reader.readUe();
                int cropBottom = reader.readUe();
                picWidthValue -= (cropLeft + cropRight) * (chromaFormatIdc != 1 && chromaFormatIdc != 2 ? 1 : 2);
                picHeightValue -= (cropTop + cropBottom) * (chromaFormatIdc == 1 ? 2 : 1);
            }

            if (64 <= picWidthValue && picWidthValue < 7681 && 64 <= picHeightValue && picHeightValue < 4321) {
                return new Pair(picWidthValue, picHeightValue);
            }

            return new Pair(1280, 720);
        } catch (Throwable ignored) {
            return new Pair(1280, 720);
        }
    }

    /**
     * Casts to the inferred type parameter, which erasure leaves unchecked, so a checked exception
     * escapes without wrapping; the RuntimeException return type only lets callers write throw and
     * is never reached.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
