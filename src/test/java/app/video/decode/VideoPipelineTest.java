/*
 * Drives the app's video pipeline end to end under Robolectric. A Sender pushes RTP H.264 packets
 * over loopback UDP to the ports the pipeline listens on. A shadow MediaCodec decoder, registered
 * in setUp, records each configure and the Surface it was given in static fields. Tests start
 * primary and PiP streams on Window fake holders, then poll the pipeline's StateFlows through
 * awaitState, which also advances the main looper, to check states, statistics, surface changes,
 * VR rendering and capture. The static fields are written on the decoder's thread and read on the
 * test thread, so they are atomic or volatile and are reset in every setUp.
 */
package app.video.decode;

import static app.video.decode.RtpRulesTest.IDR;
import static app.video.decode.RtpRulesTest.P;
import static app.video.decode.RtpRulesTest.PPS;
import static app.video.decode.RtpRulesTest.SPS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.dvr2.OverlayScreen;
import app.osd.OsdSurfaceCallback;

import com.selrovex.gcs.AppStartTest;
import com.selrovex.gcs.ArgusApp;
import com.selrovex.gcs.MainActivity;
import com.selrovex.gcs.core.contract.AccessUnit;
import com.selrovex.gcs.core.contract.VideoCodecType;
import com.selrovex.gcs.core.contract.VideoStreamState;
import com.selrovex.gcs.core.contract.VideoStreamStats;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlinx.coroutines.flow.StateFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Video through the pipeline AppContainer builds: RTP H.264 sent to loopback UDP ports,
 * decoded by the device's decoder (the MediaCodec shadow) onto SurfaceViews.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPipelineTest {
    /**
     * Counts successful decoder configures. Tests read it to tell a rebuild from a reused decoder:
     * 1 after the first key frame, 2 once the surface has been replaced.
     */
    static final AtomicInteger configures = new AtomicInteger();
    /**
     * When true, onConfigured throws, so the next decoder the pipeline builds fails to configure.
     * Tests set it only after the streams they still need are running.
     */
    static volatile boolean decodersExhausted;
    /**
     * The Surface given to the most recent configure. It tells whether the decoder draws to the
     * view, to the VR texture or to a replacement surface.
     */
    static volatile Surface configuredOn;

    /**
     * Taken from the application's container in setUp and released in tearDown.
     */
    private PixelCopyVideoPipeline pipeline;
    /**
     * Synchronized because the tap is called from the pipeline's receive side while the test
     * thread reads the list.
     */
    private final List<AccessUnit> tapped = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // Written before the pipeline is used, so the GS host setting already points at this
        // machine.
        AppStartTest.pointAtLoopback();
        // The device's H.264 decoder; like many, it reports the coded height (1088) as output size.
        configures.set(0);
        decodersExhausted = false;
        // The advertised capability format is 1920x1080. The decoder below changes the height it
        // reports to 1088.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.decoder")
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Registers the decoder implementation under the same name as the listed codec, with 1 <<
        // 20 byte input and output buffers.
        ShadowMediaCodec.addDecoder("c2.vendor.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Produces no pixel output. Only the configure step matters to these tests.
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // An exception thrown here reaches the pipeline as a configure failure.
                        // portInUseAndDecoderFailureAreErrors expects its message after "Decoder
                        // init failed: ".
                        if (decodersExhausted) throw new IllegalStateException("no decoder instance left");
                        configures.incrementAndGet();
                        configuredOn = surface;
                        // The first test then checks that the stats still say 1080 and that key
                        // frames do not rebuild the decoder because of this height.
                        format.setInteger(MediaFormat.KEY_HEIGHT, 1088);
                    }
                }));
        pipeline = ((ArgusApp) RuntimeEnvironment.getApplication()).appContainer.videoPipeline;
        // Records every unit the tap sees. The lambda returns Unit.INSTANCE because the tap is a
        // Kotlin function type.
        pipeline.setRawAccessUnitTap(unit -> {
            tapped.add(unit);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        // Ends every stream and thread the test started, so ports and named threads are gone
        // before the next test.
        pipeline.release();
    }

    @Test
    public void primaryStreamDecodesOntoTheSurfaceAndReportsItsState() throws Exception {
        Window window = new Window();
        int port = freePort();
        pipeline.startPrimary(port, window.view, null);
        // startPrimary reports Listening at once, before its socket is bound. awaitBound must
        // follow, or the first packets could arrive before anything listens.
        assertEquals(new VideoStreamState.Listening(port), pipeline.getPrimaryState().getValue());
        awaitBound(window);

        Sender gs = new Sender(port);
        gs.keyFrame();
        // A single key frame (SPS, PPS, IDR) is enough to move from Listening to Decoding.
        VideoStreamStats first = awaitState(pipeline.getPrimaryState(), VideoStreamState.Decoding.class).getStats();
        assertEquals(VideoCodecType.H264, first.getCodec());
        assertEquals(1920, first.getWidth());
        assertEquals(1080, first.getHeight());
        assertSame(window.surface, configuredOn);

        // 1.5 s of video with one packet lost, then silence
        for (int frame = 1; frame < 50; frame++) {
            // At frame 20 the sequence number is advanced but nothing is sent. The receiver sees
            // exactly one gap, and frame 20 never reaches the tap.
            if (frame == 20) gs.seq++;
            else if (frame % 15 == 0) gs.keyFrame();
            else gs.frame();
            Thread.sleep(30);
        }
        // With no packets after the loop, the stream drops to Reconnecting, which keeps the
        // statistics from before the silence.
        VideoStreamStats last = awaitState(pipeline.getPrimaryState(), VideoStreamState.Reconnecting.class).getLastStats();
        // 4 key frames (the first, then frames 15, 30 and 45) at 3 packets each give 12. The other
        // 49 - 3 - 1 = 45 frames are one packet each, giving 57 in all.
        assertEquals(3 * 4 + 45, last.getRtpPacketsReceived());
        assertEquals(1, last.getRtpSequenceGaps());
        assertTrue(last.getDecodedFps() > 0);
        assertTrue(last.getRxBitrateKbps() > 0);
        // Raw tap: every unit, key frames with their parameter sets
        assertEquals(49, tapped.size());
        assertTrue(tapped.get(0).isKeyFrame());
        assertNotNull(tapped.get(0).getPpsCsd1());
        // S2: the output's coded size does not make each key frame rebuild the decoder
        assertEquals(1, configures.get());

        // One P frame after the silence returns the stream to Decoding.
        gs.frame();
        awaitState(pipeline.getPrimaryState(), VideoStreamState.Decoding.class);

        // The window replaces the surface: the decoder follows, restarting at the next key frame
        Surface old = window.surface;
        // Plays the window system's part: the holder callbacks are told the surface is gone, and
        // the old Surface is released before a new one is created.
        for (SurfaceHolder.Callback callback : window.getCallbacks()) callback.surfaceDestroyed(window);
        old.release();
        window.surface = new Surface(new SurfaceTexture(1));
        for (SurfaceHolder.Callback callback : window.getCallbacks()) callback.surfaceCreated(window);
        // The decoder moves to the new surface only when a key frame arrives, so one is sent
        // before waiting for the second configure.
        gs.keyFrame();
        await("decoder rebuilt on the new surface", () -> configures.get() == 2);
        assertSame(window.surface, configuredOn);

        pipeline.stopPrimary();
        // stopPrimary reaches Idle synchronously, with no waiting.
        assertEquals(VideoStreamState.Idle.INSTANCE, pipeline.getPrimaryState().getValue());
        // Binding the same port would throw if the pipeline still held it.
        new DatagramSocket(port).close(); // the port is free again
    }

    @Test
    public void portInUseAndDecoderFailureAreErrors() throws Exception {
        Window window = new Window();
        // Keeps the port bound for the whole block, so the pipeline's own bind fails. The reason
        // text names the port.
        try (DatagramSocket busy = new DatagramSocket(0)) {
            pipeline.startPrimary(busy.getLocalPort(), window.view, null);
            String reason = awaitState(pipeline.getPrimaryState(), VideoStreamState.Error.class).getReason();
            assertTrue(reason, reason.startsWith("UDP port " + busy.getLocalPort() + " error: "));
        }
        // Set after the busy-port case, so only the second stream's decoder fails to configure.
        decodersExhausted = true;
        int port = freePort();
        pipeline.startPrimary(port, window.view, null);
        awaitBound(window);
        new Sender(port).keyFrame();
        String reason = awaitState(pipeline.getPrimaryState(), VideoStreamState.Error.class).getReason();
        assertEquals("Decoder init failed: no decoder instance left", reason);
    }

    @Test
    public void videoSurfaceStartsThePrimaryAndTheSwitchKeyMovesItToTheOtherPort() {
        // Builds the full activity. surfaceCreated on its real video surface starts the primary on
        // the port that selectVideoPort(false) returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        OverlayScreen overlay = activity.overlayController;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.primaryVideoSurface).getFakeSurfaceHolder();
        // Iterates a copy, so callbacks may add or remove holder callbacks during the calls
        // without disturbing the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        assertEquals(new VideoStreamState.Listening(overlay.selectVideoPort(false)), pipeline.getPrimaryState().getValue());

        int secondary = overlay.selectVideoPort(true);
        // Key code 87 is handled, so onKeyDown returns true. The primary then listens on the port
        // selectVideoPort(true) gives, and a toast names it.
        assertTrue(activity.onKeyDown(87, new KeyEvent(KeyEvent.ACTION_DOWN, 87)));
        assertEquals(new VideoStreamState.Listening(secondary), pipeline.getPrimaryState().getValue());
        assertEquals("Secondary stream (port " + secondary + ")", ShadowToast.getTextOfLatestToast());

        // Destroying the surface stops the primary.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
        assertEquals(VideoStreamState.Idle.INSTANCE, pipeline.getPrimaryState().getValue());
        controller.pause().stop().destroy();
    }

    @Test
    public void pipRunsBesideThePrimarySwapsAndDowngradesWithoutADecoder() throws Exception {
        Window a = new Window();
        Window b = new Window();
        int portA = freePort();
        int portB = freePort();
        pipeline.startPrimary(portA, a.view, null);
        pipeline.startSecondaryPip(portB, b.view, null);
        awaitBound(a);
        awaitBound(b);
        Sender gsA = new Sender(portA);
        Sender gsB = new Sender(portB);
        // Offsets B's timestamps so units on the tap show their stream. A's first key frame is at
        // 3000, B's at 903000, and B's next frame is at 906000.
        gsB.ts = 900_000;
        gsA.keyFrame();
        gsB.keyFrame();
        awaitState(pipeline.getPrimaryState(), VideoStreamState.Decoding.class);
        awaitState(pipeline.getSecondaryState(), VideoStreamState.Decoding.class);
        // Only the primary's unit reaches the tap, at A's timestamp 3000.
        assertEquals(1, tapped.size()); // the tap sees the primary only
        assertEquals(3000, tapped.get(0).getRtpTimestamp());

        // Each session changes port but keeps its own view's surface and decoder.
        pipeline.swapPrimaryAndSecondary();
        assertEquals(portB, a.session().port);
        assertSame(a.surface, a.session().decoder.surface);
        assertEquals(portA, b.session().port);
        assertSame(b.surface, b.session().decoder.surface);
        gsA.frame();
        gsB.frame();
        await("the new primary's unit on the tap", () -> tapped.size() == 2);
        // After the new primary's unit arrives, a short pause shows that the old primary, now
        // secondary, adds nothing to the tap.
        Thread.sleep(100);
        assertEquals(2, tapped.size());
        assertEquals(906_000, tapped.get(1).getRtpTimestamp());

        // No decoder left for a new PiP stream: the secondary stops and goes back to Idle
        pipeline.stopSecondaryPip();
        // With no decoder left, the PiP stream started next falls back to Idle instead of Error,
        // releases its port and leaves the primary decoding.
        decodersExhausted = true;
        int portC = freePort();
        pipeline.startSecondaryPip(portC, b.view, null);
        assertEquals(new VideoStreamState.Listening(portC), pipeline.getSecondaryState().getValue());
        awaitBound(b);
        new Sender(portC).keyFrame();
        awaitState(pipeline.getSecondaryState(), VideoStreamState.Idle.class);
        // Polls by trying to bind portC itself. Success means the pipeline has let the port go.
        await("PiP port released", () -> {
            try (DatagramSocket socket = new DatagramSocket(portC)) {
                return true;
            } catch (Exception inUse) {
                return false;
            }
        });
        assertTrue(pipeline.getPrimaryState().getValue() instanceof VideoStreamState.Decoding);
    }

    @Test
    public void captureDrawsTheOverlayOverTheFrameAndReleaseEndsEverything() throws Exception {
        Window window = new Window();
        pipeline.startPrimary(freePort(), window.view, null);
        // A 32x18 overlay over a view laid out at 64x48. The result has the view's size, and the
        // overlay is stretched over the whole frame.
        Bitmap overlay = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        Bitmap frame = (Bitmap) capture(window.view, overlay);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        // The PixelCopy shadow records the drawing on the working bitmap, which is then recycled
        Bitmap working = shadowOf(frame).getCreatedFromBitmap();
        assertTrue(working.isRecycled());
        assertTrue(shadowOf(working).getDescription(), shadowOf(working).getDescription()
                .contains("Bitmap (32 x 18) at (0,0) with height=48 and width=64"));
        // A SurfaceView that was never laid out and has no holder surface yields this message
        // instead of a Bitmap.
        assertEquals("SurfaceView is not ready for PixelCopy",
                capture(new SurfaceView(RuntimeEnvironment.getApplication()), null));

        pipeline.release();
        assertEquals(VideoStreamState.Idle.INSTANCE, pipeline.getPrimaryState().getValue());
        assertNull(pipeline.rawAccessUnitTap);
        // Release ends the threads named with these prefixes. A later capture still returns a
        // Bitmap.
        await("capture thread ended", () -> !threadAlive("ArgusPixelCopy") && !threadAlive("ArgusUdpRtp-"));
        assertTrue(capture(window.view, null) instanceof Bitmap);
    }

    @Test
    public void vrRendererTakesTheDecoderOutputWhileOn() throws Exception {
        // Set before the stream starts: the session picks it up when it binds (S5)
        pipeline.setVrMode(true, true, 0.05f, 0.02f);
        Window window = new Window();
        int port = freePort();
        pipeline.startPrimary(port, window.view, null);
        VrGlesRenderer renderer = window.session().renderer;
        Surface texture = renderer.surface;
        assertNotNull(texture);
        assertSame(window.surface, renderer.displaySurface);
        awaitBound(window);
        Sender gs = new Sender(port);
        gs.keyFrame();
        await("decoder rendering into the VR texture", () -> configuredOn == texture);

        // Turning VR off releases the renderer at once. The next key frame rebuilds the decoder on
        // the view's surface.
        pipeline.setVrMode(false, true, 0f, 0f);
        assertTrue(renderer.released.get());
        assertNull(window.session().renderer);
        gs.keyFrame();
        await("decoder back on the view's surface", () -> configuredOn == window.surface);
        await("GL thread ended", () -> !threadAlive("ArgusVrGl"));
    }

    @Test
    @Config(shadows = NoEglDisplay.class)
    public void vrWithoutEglDecodesStraightToTheSurface() throws Exception {
        Window window = new Window();
        int port = freePort();
        pipeline.startPrimary(port, window.view, null);
        pipeline.setVrMode(true, false, 0f, 0f);
        assertNull(window.session().renderer);
        awaitBound(window);
        new Sender(port).keyFrame();
        awaitState(pipeline.getPrimaryState(), VideoStreamState.Decoding.class);
        assertSame(window.surface, configuredOn);
        await("GL thread ended", () -> !threadAlive("ArgusVrGl"));
    }

    /** A device without an EGL display. */
    @Implements(EGL14.class)
    public static class NoEglDisplay {
        @Implementation
        protected static EGLDisplay eglGetDisplay(int displayId) {
            return null;
        }
    }

    /**
     * Returns a Bitmap on success, or the failure message as a String.
     */
    private Object capture(SurfaceView view, Bitmap overlay) {
        return CaptureKt.captureBlocking(pipeline, view, overlay);
    }

    /** The window system's part: a laid-out SurfaceView whose holder has a live Surface. */
    static final class Window extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Volatile because the test replaces it while pipeline threads read it through getSurface.
         */
        volatile Surface surface = new Surface(new SurfaceTexture(0));
        final SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public SurfaceHolder getHolder() {
                return Window.this;
            }
        };

        Window() {
            // The 64x48 layout is the size that capture gives its frames.
            view.layout(0, 0, 64, 48);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        /** The session bound to this view, found through its holder callback. */
        VideoStreamSession session() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                if (callback instanceof OsdSurfaceCallback) return (VideoStreamSession) ((OsdSurfaceCallback) callback).target;
            }
            return null;
        }
    }

    /** The ground station's side: one H.264 RTP stream to a loopback port. */
    static final class Sender {
        final int port;
        /**
         * The sequence number rises by one per packet sent. A test skips one packet by
         * incrementing it directly.
         */
        int seq = 100;
        long ts;

        Sender(int port) {
            this.port = port;
        }

        void keyFrame() throws Exception {
            // Every frame advances the timestamp by 3000. SPS and PPS go without the marker, and
            // the marker on the IDR packet closes the access unit.
            ts += 3000;
            send(false, SPS);
            send(false, PPS);
            send(true, IDR);
        }

        void frame() throws Exception {
            ts += 3000;
            send(true, P);
        }

        void send(boolean marker, byte[] payload) throws Exception {
            byte[] datagram = RtpRulesTest.rtp(seq++, ts, 0x1234, marker, payload);
            // A new unbound socket for each packet. Only the destination port matters.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
            }
        }
    }

    static int freePort() throws Exception {
        // Binds port 0 to get an ephemeral port from the system, then closes it so the pipeline
        // can bind the same number.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void awaitBound(Window window) throws InterruptedException {
        // The session's receiver socket turns non-null once its UDP bind has happened.
        await("UDP port bound", () -> window.session().receiver.socket != null);
    }

    static boolean threadAlive(String prefix) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().startsWith(prefix));
    }

    static <S> S awaitState(StateFlow<VideoStreamState> state, Class<S> kind) throws InterruptedException {
        // The failure message includes the last state seen. The value is read again after the wait
        // and cast to the expected kind.
        await("state " + kind.getSimpleName() + ", last " + state.getValue(), () -> kind.isInstance(state.getValue()));
        return kind.cast(state.getValue());
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails after 5 seconds. Each round advances the main looper by 20 ms, so posted work and
        // delayed tasks run, then sleeps 20 ms of real time for background threads.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
