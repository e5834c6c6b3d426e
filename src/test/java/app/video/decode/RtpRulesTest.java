/*
 * Feeds hand-built RTP datagrams to a VideoStreamSession's receiver callback with arrival times
 * the test controls, and collects every finished AccessUnit through the pipeline's raw tap. The
 * tests cover H.264 single NAL, STAP-A and FU-A, and H.265 single, AP and FU, all rebuilt as Annex
 * B with codec config, plus RTP header skipping, codec detection, SSRC changes, sequence wrap,
 * loss, duplicates, late packets and the 150 ms and silence rules. Each feed call moves the clock
 * forward before delivering, so every time-based rule sees exact gaps. units keeps growing through
 * a test, so the assertions count everything emitted so far.
 */
package app.video.decode;

import static org.junit.Assert.*;

import com.selrovex.gcs.ArgusApp;
import com.selrovex.gcs.core.contract.AccessUnit;
import com.selrovex.gcs.core.contract.VideoCodecType;
import com.selrovex.gcs.core.contract.VideoStreamState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.flow.StateFlowKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The RTP parser's rules, driven as the receiver drives them: datagrams go to the session's
 * RtpPacketCallback, the AccessUnitAssembler joins them, and finished units reach the pipeline's
 * raw tap through VideoPipelineHandler. Arrival times are the test's, so the 150 ms rules hold.
 */
@RunWith(RobolectricTestRunner.class)
public class RtpRulesTest {
    /** H.264 SPS, Baseline, 120x68 macroblocks with 4 rows cropped: 1920x1080. */
    static final byte[] SPS = bytes(0x67, 0x42, 0xC0, 0x1F, 0xDA, 0x01, 0xE0, 0x08, 0x9F, 0x95);
    static final byte[] PPS = bytes(0x68, 0xCE, 0x3C, 0x80);
    static final byte[] IDR = bytes(0x65, 0x88, 0x84, 0x00, 0x21, 0xA0);
    /** A P-slice; its first byte also reads as an H.265 VPS header. */
    static final byte[] P = bytes(0x41, 0x9A, 0x02, 0x03, 0x1F, 0xE0, 0x47, 0x80);
    static final byte[] VPS = bytes(0x40, 0x01, 0x0C, 0x01, 0xFF, 0xFF, 0x01, 0x60, 0x00, 0x00, 0x03, 0x00, 0x5D, 0xAC, 0x09);
    /** H.265 SPS: 960x544 with 2 chroma rows cropped: 960x540. */
    static final byte[] SPS265 = bytes(0x42, 0x01, 0x01, 0x01, 0x60, 0x00, 0x00, 0x03, 0x00, 0x90, 0x00, 0x00, 0x03,
            0x00, 0x00, 0x03, 0x00, 0x5D, 0xA0, 0x07, 0x82, 0x00, 0x88, 0x7D, 0xC0);
    static final byte[] PPS265 = bytes(0x44, 0x01, 0xC1, 0x72, 0xB4, 0x62);
    static final byte[] IDR265 = bytes(0x26, 0x01, 0xAF, 0x0C, 0x80);
    static final byte[] TRAIL265 = bytes(0x02, 0x01, 0xD0, 0x0A);

    /**
     * Every unit the tap delivers, in order.
     */
    private final List<AccessUnit> units = new ArrayList<>();
    private VideoStreamSession session;
    /**
     * feed adds its gap before delivering, so a first packet with a 10 ms gap arrives at 1_010_000
     * µs, the capture time the first test expects.
     */
    private long arrivalUs = 1_000_000;

    @Before
    public void setUp() {
        PixelCopyVideoPipeline pipeline = ((ArgusApp) RuntimeEnvironment.getApplication()).appContainer.videoPipeline;
        // A Kotlin function type returning Unit, hence Unit.INSTANCE.
        pipeline.setRawAccessUnitTap(unit -> {
            units.add(unit);
            return Unit.INSTANCE;
        });
        // A primary session as startPrimary builds it, left unbound: no socket, no surface.
        session = new VideoStreamSession(pipeline, 5600, null, true, StateFlowKt.MutableStateFlow(VideoStreamState.Idle.INSTANCE));
    }

    @Test
    public void h264SingleNalStapAAndFuA() {
        // 0x18 has type 24 in its low five bits, so the three NALs travel in one STAP-A packet,
        // and the marker closes the first unit.
        feed(10, rtp(1, 3000, 7, true, aggregate(bytes(0x18), SPS, PPS, IDR)));
        feed(10, rtp(2, 6000, 7, false, SPS));
        feed(10, rtp(3, 6000, 7, false, PPS));
        feed(10, rtp(4, 6000, 7, true, IDR));
        feed(10, rtp(5, 9000, 7, true, P));
        // FU-A, indicator 0x7C: start, middle and end fragments of the IDR (type 5)
        feed(10, rtp(6, 12000, 7, false, bytes(0x7C, 0x85), Arrays.copyOfRange(IDR, 1, 3)));
        feed(10, rtp(7, 12000, 7, false, bytes(0x7C, 0x05), Arrays.copyOfRange(IDR, 3, 5)));
        feed(10, rtp(8, 12000, 7, true, bytes(0x7C, 0x45), Arrays.copyOfRange(IDR, 5, 6)));

        // The FU-A IDR comes out as the fourth unit with the stored SPS and PPS put in front of
        // it.
        assertEquals(4, units.size());
        AccessUnit key = units.get(0);
        assertEquals(VideoCodecType.H264, key.getCodec());
        assertTrue(key.isKeyFrame());
        assertArrayEquals(annexB(SPS, PPS, IDR), data(key));
        assertArrayEquals(annexB(SPS), key.getVpsSpsPpsCsd0());
        assertArrayEquals(annexB(PPS), key.getPpsCsd1());
        assertEquals(3000, key.getRtpTimestamp());
        assertEquals(1_010_000, key.getCaptureTimeUs());
        assertEquals(1920, key.getWidth());
        assertEquals(1080, key.getHeight());
        assertArrayEquals(annexB(SPS, PPS, IDR), data(units.get(1)));
        AccessUnit p = units.get(2);
        assertFalse(p.isKeyFrame());
        assertArrayEquals(annexB(P), data(p));
        // A P-slice carries no codec config.
        assertNull(p.getVpsSpsPpsCsd0());
        assertArrayEquals(annexB(SPS, PPS, IDR), data(units.get(3)));
    }

    @Test
    public void h265SingleApAndFu() {
        // 0x60 0x01 is a payload header of type 48 (0x60 >> 1), so this is one AP carrying VPS,
        // SPS and PPS, with no marker.
        feed(10, rtp(1, 3000, 9, false, aggregate(bytes(0x60, 0x01), VPS, SPS265, PPS265)));
        // FU, payload header type 49: start and end fragments of an IDR_W_RADL (type 19)
        feed(10, rtp(2, 3000, 9, false, bytes(0x62, 0x01, 0x93), Arrays.copyOfRange(IDR265, 2, 3)));
        feed(10, rtp(3, 3000, 9, true, bytes(0x62, 0x01, 0x53), Arrays.copyOfRange(IDR265, 3, 5)));
        // without a marker, the next timestamp closes the unit
        feed(10, rtp(4, 6000, 9, false, TRAIL265));
        feed(10, rtp(5, 9000, 9, true, TRAIL265));

        // The key unit and two trailing units; the first one is closed when timestamp 9000
        // arrives.
        assertEquals(3, units.size());
        AccessUnit key = units.get(0);
        assertEquals(VideoCodecType.H265, key.getCodec());
        assertTrue(key.isKeyFrame());
        assertArrayEquals(annexB(VPS, SPS265, PPS265, IDR265), data(key));
        assertArrayEquals(annexB(VPS, SPS265, PPS265), key.getVpsSpsPpsCsd0());
        // For H.265 all three parameter sets go into csd0.
        assertNull(key.getPpsCsd1());
        assertEquals(960, key.getWidth());
        assertEquals(540, key.getHeight());
        assertFalse(units.get(1).isKeyFrame());
        assertArrayEquals(annexB(TRAIL265), data(units.get(1)));
    }

    @Test
    public void headerFieldsAreSkippedAndBadHeadersDropped() {
        // CSRC count 2, a one-word extension and 3 bytes of padding around each payload
        byte[][] nals = {SPS, PPS, IDR};
        for (int i = 0; i < 3; i++) {
            // Each payload follows two CSRC words and an extension with profile 0xBEDE and a
            // length of 1 word (four 9s); the last padding byte, 3, removes the trailing 0, 0, 3.
            byte[] packet = rtp(i + 1, 3000, 4, i == 2, bytes(0, 0, 0, 1, 0, 0, 0, 2, 0xBE, 0xDE, 0, 1, 9, 9, 9, 9),
                    nals[i], bytes(0, 0, 3));
            // 0xB2 is version 2 with the padding bit, the extension bit and a CSRC count of 2.
            packet[0] = (byte) 0xB2;
            feed(10, packet);
        }
        byte[] version1 = rtp(4, 6000, 4, true, P);
        // 0x40 is version 1, so the packet is dropped.
        version1[0] = 0x40;
        feed(10, version1);
        byte[] zeroPadding = rtp(5, 9000, 4, true, P, bytes(0));
        // Padding bit set with a final padding count of 0, which makes the packet invalid.
        zeroPadding[0] = (byte) 0xA0;
        feed(10, zeroPadding);

        // Only the padded SPS/PPS/IDR unit survives.
        assertEquals(1, units.size());
        assertArrayEquals(annexB(SPS, PPS, IDR), data(units.get(0)));
    }

    @Test
    public void codecDetectionAndSsrcChange() {
        // S1: an H.264 stream whose first packet is a P-slice must still come out as H.264
        feed(10, rtp(1, 3000, 1, true, P));
        feed(10, rtp(2, 6000, 1, false, SPS));
        feed(10, rtp(3, 6000, 1, false, PPS));
        feed(10, rtp(4, 6000, 1, true, IDR));
        // A new SSRC starts over: the old parameter sets no longer make an IDR whole, and the
        // codec is found again, here H.265 from single VPS/SPS/PPS packets
        feed(10, rtp(50, 9000, 2, true, IDR));
        feed(10, rtp(51, 12000, 2, false, VPS));
        feed(10, rtp(52, 12000, 2, false, SPS265));
        feed(10, rtp(53, 12000, 2, false, PPS265));
        feed(10, rtp(54, 12000, 2, true, IDR265));
        // ... and H.264 from a PPS first, after a packet with the forbidden bit set
        feed(10, rtp(9, 15000, 3, true, bytes(0x80, 0x01, 0x02)));
        feed(10, rtp(10, 18000, 3, false, PPS));
        feed(10, rtp(11, 18000, 3, false, SPS));
        feed(10, rtp(12, 18000, 3, true, IDR));

        assertEquals(3, units.size());
        assertEquals(VideoCodecType.H264, units.get(0).getCodec());
        assertArrayEquals(annexB(SPS, PPS, IDR), data(units.get(0)));
        assertEquals(VideoCodecType.H265, units.get(1).getCodec());
        assertArrayEquals(annexB(VPS, SPS265, PPS265, IDR265), data(units.get(1)));
        assertEquals(VideoCodecType.H264, units.get(2).getCodec());
    }

    @Test
    public void lossDuplicatesLatePacketsAndResync() {
        // The sequence wraps from 65535 to 0 in order
        feed(10, rtp(65534, 3000, 5, false, SPS));
        feed(10, rtp(65535, 3000, 5, false, PPS));
        feed(10, rtp(0, 3000, 5, true, IDR));
        feed(10, rtp(1, 6000, 5, true, P));
        // Only two units so far: the duplicate adds nothing.
        feed(10, rtp(1, 6000, 5, true, P)); // duplicate
        assertEquals(2, units.size());

        // A fragmented P-slice that lost its middle is dropped; the next P-slice passes
        feed(10, rtp(2, 9000, 5, false, bytes(0x5C, 0x81, 1)));
        feed(10, rtp(4, 9000, 5, true, bytes(0x5C, 0x41, 3)));
        feed(10, rtp(5, 12000, 5, true, P));
        assertEquals(3, units.size());
        assertFalse(units.get(2).isKeyFrame());

        // A jump of 64+ within 150 ms is loss and a re-sync: P-slices wait for a key frame
        feed(10, rtp(105, 15000, 5, true, P));
        feed(10, rtp(106, 18000, 5, true, IDR));
        assertEquals(4, units.size());
        assertArrayEquals(annexB(SPS, PPS, IDR), data(units.get(3)));
        // One lost for sequence 3 and 99 for sequences 6 to 104.
        assertEquals(1 + 99, session.assembler.lostCount);

        // After 400 ms of silence the same jump is a restart: the parameter sets go too
        feed(400, rtp(300, 21000, 5, true, IDR));
        assertEquals(4, units.size());
        feed(10, rtp(301, 24000, 5, false, SPS));
        feed(10, rtp(302, 24000, 5, false, PPS));
        feed(10, rtp(303, 24000, 5, true, IDR));
        feed(10, rtp(304, 27000, 5, true, P));
        assertEquals(6, units.size());

        // Late packets are dropped; the third in a row restarts the stream
        feed(10, rtp(301, 30000, 5, true, P));
        feed(10, rtp(302, 33000, 5, true, P));
        assertEquals(6, units.size());
        feed(10, rtp(303, 36000, 5, true, P));
        feed(10, rtp(305, 39000, 5, true, IDR));
        assertEquals(6, units.size());
    }

    private void feed(long gapMs, byte[] datagram) {
        arrivalUs += gapMs * 1000;
        session.receiver.onPacket.invoke(datagram, datagram.length, arrivalUs);
    }

    /**
     * First byte 0x80 is version 2 with no padding, extension or CSRC; payload type 96 with the
     * marker in bit 0x80; write(int) keeps only the low 8 bits of each shifted value.
     */
    static byte[] rtp(int seq, long timestamp, long ssrc, boolean marker, byte[]... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80);
        out.write((marker ? 0x80 : 0) | 96);
        out.write(seq >> 8);
        out.write(seq);
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (timestamp >> shift));
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (ssrc >> shift));
        for (byte[] part : payload) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** STAP-A / AP payload: the header, then each NAL after its 16-bit size. */
    static byte[] aggregate(byte[] header, byte[]... nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        for (byte[] nal : nals) {
            out.write(nal.length >> 8);
            out.write(nal.length);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    /**
     * Each NAL gets a 4-byte 0, 0, 0, 1 start code.
     */
    static byte[] annexB(byte[]... nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    static byte[] data(AccessUnit unit) {
        // The data array can be longer than the unit, so getLength bounds the copy.
        return Arrays.copyOf(unit.getAnnexBData(), unit.getLength());
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }
}
