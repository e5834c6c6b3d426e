/*
 * Runs the OSD through the sniffer, renderer and font loader that the app's AppContainer holds.
 * FcBridge loopback servers replay the MSP or MAVLink bytes built by OsdParserRulesTest, and await
 * polls the sniffer's snapshot while idling the main looper. The tests cover port choice, variant
 * requests and silence timeouts; drawing to bitmaps with on/off and VR modes; the font atlas
 * checked against the raw asset bytes; and attaching the renderer again after an activity is
 * recreated. tearDown stops the sniffer before closing every bridge, so no socket or sender
 * outlives a test.
 */
package app.osd;

import static app.osd.OsdParserRulesTest.DRAW;
import static app.osd.OsdParserRulesTest.attitude;
import static app.osd.OsdParserRulesTest.cat;
import static app.osd.OsdParserRulesTest.heartbeat;
import static app.osd.OsdParserRulesTest.mav2;
import static app.osd.OsdParserRulesTest.variantReply;
import static app.osd.OsdParserRulesTest.vfrHud;
import static app.osd.OsdParserRulesTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.container.AppContainer;

import com.selrovex.gcs.ArgusApp;
import com.selrovex.gcs.AppStartTest;
import com.selrovex.gcs.MainActivity;
import com.selrovex.gcs.StartHost;
import com.selrovex.gcs.core.contract.FcProtocol;
import com.selrovex.gcs.core.contract.FcVariant;
import com.selrovex.gcs.core.contract.OsdFrameSnapshot;
import com.selrovex.gcs.core.contract.OsdFontFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/** The OSD through the sniffer, renderer and font loader that AppContainer builds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OsdTest {

    /** A UART bridge of the ground station on a free loopback port: repeats `stream` every 50 ms, records what it receives. */
    static final class FcBridge {
        /**
         * Port 0 on the loopback address lets the system pick a free port, which port() reports to
         * the sniffer.
         */
        final ServerSocket server;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Swapped by the test thread while the sender runs; null pauses sending but keeps the
         * connection open.
         */
        volatile byte[] stream;
        /**
         * The most recently accepted connection; the test writes a one-off reply through it, and
         * close shuts only this one.
         */
        volatile Socket peer;

        FcBridge() throws IOException {
            server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            // The accept loop returns when server.close() makes accept throw; each connection gets
            // a reader thread and a writer thread.
            daemon(() -> {
                while (!server.isClosed()) {
                    Socket s;
                    try { s = server.accept(); } catch (IOException e) { return; }
                    peer = s;
                    daemon(() -> {
                        try (InputStream in = s.getInputStream()) {
                            // Reads one byte at a time and appends under the buffer's lock,
                            // because receivedCount copies the buffer from the test thread.
                            for (int b; (b = in.read()) >= 0; ) synchronized (received) { received.write(b); }
                        } catch (IOException ignored) { }
                    });
                    daemon(() -> {
                        try {
                            // Reads stream again every round, so a change made by the test takes
                            // effect within about 50 ms.
                            while (!s.isClosed()) {
                                byte[] d = stream;
                                if (d != null) send(s, d);
                                Thread.sleep(50);
                            }
                        } catch (IOException | InterruptedException ignored) { }
                    });
                }
            });
        }

        int port() { return server.getLocalPort(); }

        /**
         * Synchronized on the bridge so the writer thread and the test's direct send don't
         * interleave bytes inside a frame.
         */
        synchronized void send(Socket s, byte[] d) throws IOException {
            OutputStream out = s.getOutputStream();
            out.write(d);
            out.flush();
        }

        /**
         * Slides over every start position, so overlapping matches all count: {1, 1} in {1, 1, 1}
         * gives 2.
         */
        int receivedCount(byte[] pattern) {
            byte[] got;
            synchronized (received) { got = received.toByteArray(); }
            int n = 0;
            for (int i = 0; i + pattern.length <= got.length; i++) {
                if (Arrays.equals(Arrays.copyOfRange(got, i, i + pattern.length), pattern)) n++;
            }
            return n;
        }

        /**
         * Closing the server ends the accept loop; closing the peer makes its reader and writer
         * threads leave their loops.
         */
        void close() throws IOException {
            server.close();
            Socket s = peer;
            if (s != null) s.close();
        }

        /**
         * Daemon threads can't keep the JVM alive if one is still blocked in accept or read.
         */
        static void daemon(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }
    }

    private AppContainer container;
    private final List<FcBridge> bridges = new ArrayList<>();

    @Before
    public void setUp() {
        AppStartTest.pointAtLoopback();
        container = ((ArgusApp) RuntimeEnvironment.getApplication()).appContainer;
    }

    @After
    public void tearDown() throws IOException {
        // Stopped first so the sniffer is not still connected while the bridges close.
        container.sniffer.stop();
        for (FcBridge b : bridges) b.close();
    }

    private FcBridge bridge() throws IOException {
        FcBridge b = new FcBridge();
        bridges.add(b);
        return b;
    }

    /**
     * Between checks the main looper is idled, so tasks posted to the main thread run; throws
     * AssertionError with the label once the deadline passes.
     */
    static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Pixels with any alpha in columns [x0, x1). */
    static int opaque(Bitmap b, int x0, int x1) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            int x = i % b.getWidth();
            if (x >= x0 && x < x1 && (px[i] >>> 24) != 0) n++;
        }
        return n;
    }

    /**
     * "HELLO" at row 1, column 2, then a draw, so 'H' lands at cell 60+2 of a 60-column grid.
     */
    static final byte[] MSP_SCREEN = cat(write(1, 2, 0, "HELLO"), DRAW);
    /**
     * Armed heartbeat, attitude and a VFR_HUD with heading 123, which the takeover check reads
     * back.
     */
    static final byte[] MAVLINK = cat(mav2(0, 50, heartbeat(5, 2, 3, 0x80)),
            mav2(30, 39, attitude(0.2f, 0.1f)), mav2(74, 20, vfrHud(10f, 12f, 55f, 1f, 123, 40)));
    /**
     * Counted in each bridge's received bytes to see how often and on which port the sniffer asks
     * for the variant.
     */
    static final byte[] VARIANT_REQUEST = {0x24, 0x4D, 0x3C, 0x00, 0x02, 0x02};

    private OsdFrameSnapshot snap() {
        return container.sniffer.getSnapshot().getValue();
    }

    @Test
    public void snifferPicksMspAsksTheVariantAndDropsSilentPorts() throws Exception {
        // Both ports are offered, but only msp streams at first, so the sniffer must settle on it.
        FcBridge mav = bridge();
        FcBridge msp = bridge();
        msp.stream = MSP_SCREEN;
        container.sniffer.startAutoSniff("127.0.0.1", Arrays.asList(mav.port(), msp.port()));

        await("MSP grid", 5000, () -> snap().getConnected() && snap().getMspGrid() != null);
        assertEquals(msp.port(), snap().getActivePort());
        assertEquals(FcProtocol.MSP_DISPLAYPORT, snap().getActiveProtocol());
        assertEquals((short) 'H', snap().getMspGrid().getCells()[60 + 2]);
        assertEquals(FcVariant.ARDUPILOT, snap().getMspGrid().getVariant());
        await("MSP_FC_VARIANT request", 5000, () -> msp.receivedCount(VARIANT_REQUEST) > 0);

        // MAVLink on the other port does not take over while the MSP port is live; the unanswered
        // variant request goes out 3 times on this connection, then stops.
        mav.stream = MAVLINK;
        // MAVLink starts streaming here; the request count must reach exactly 3, and for 1.5 s the
        // active port must stay the MSP one.
        await("3 variant requests", 6000, () -> msp.receivedCount(VARIANT_REQUEST) == 3);
        long until = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < until) {
            assertEquals(msp.port(), snap().getActivePort());
            Thread.sleep(20);
        }
        // Still 3 after the wait, so the requests stopped, and the MAVLink port never got one.
        assertEquals(3, msp.receivedCount(VARIANT_REQUEST));
        assertEquals(0, mav.receivedCount(VARIANT_REQUEST));
        // The reply goes over the live connection once, outside the 50 ms loop.
        msp.send(msp.peer, variantReply('>', "BTFL"));
        await("Betaflight grid", 3000, () -> snap().getMspGrid() != null
                && snap().getMspGrid().getVariant() == FcVariant.BETAFLIGHT);

        // The MSP port falls silent: after 3 s the MAVLink port takes over with a HUD.
        msp.stream = null;
        // The 2800 ms lower bound gives some slack under the 3 s silence rule.
        long silentAt = System.currentTimeMillis();
        await("MAVLink takeover", 6000, () -> snap().getActiveProtocol() == FcProtocol.MAVLINK);
        assertTrue(System.currentTimeMillis() - silentAt >= 2800);
        assertEquals(mav.port(), snap().getActivePort());
        // After the switch to MAVLink the MSP grid is gone from the snapshot.
        assertNull(snap().getMspGrid());
        assertTrue(snap().getMavlinkHud().getArmed());
        assertEquals(123, snap().getMavlinkHud().getHeadingDeg());

        // Every port silent: disconnected after 3 s.
        mav.stream = null;
        silentAt = System.currentTimeMillis();
        await("disconnect", 6000, () -> !snap().getConnected());
        assertTrue(System.currentTimeMillis() - silentAt >= 2800);
        // Port 0 and NONE mean no port is active.
        assertEquals(0, snap().getActivePort());
        assertEquals(FcProtocol.NONE, snap().getActiveProtocol());
    }

    @Test
    public void rendererDrawsGridAndHudFromTheSnifferWithOnOffAndVr() throws Exception {
        OsdSurfaceRenderer renderer = container.osdSurfaceController;
        // The renderer then takes snapshots from the sniffer's flow, which is why the waits below
        // check renderer.snapshot.
        renderer.bindTelemetry(container.sniffer.getSnapshot());
        assertNull("nothing to draw while disconnected", renderer.renderSnapshotBitmap(800, 200));

        FcBridge msp = bridge();
        msp.stream = MSP_SCREEN;
        container.sniffer.startAutoSniff("127.0.0.1", Arrays.asList(msp.port()));
        await("grid at the renderer", 5000, () -> renderer.snapshot.getMspGrid() != null);
        Bitmap grid = renderer.renderSnapshotBitmap(800, 200);
        assertNotNull(grid);
        assertEquals(800, grid.getWidth());
        // Some pixel is drawn, so the grid reached the bitmap.
        assertTrue(opaque(grid, 0, 800) > 0);

        // OSD off: no capture; on again: capture.
        renderer.setEnabled(false);
        assertFalse(renderer.getEnabled().getValue());
        // Disabled means no capture at all, not a blank bitmap.
        assertNull(renderer.renderSnapshotBitmap(800, 200));
        renderer.setEnabled(true);
        assertTrue(renderer.getEnabled().getValue());
        assertNotNull(renderer.renderSnapshotBitmap(800, 200));

        // A new start on a MAVLink port: the HUD built from MAVLink is drawn, its crosshair in the middle.
        FcBridge mav = bridge();
        mav.stream = MAVLINK;
        // A second start on a new port list replaces the MSP session.
        container.sniffer.startAutoSniff("127.0.0.1", Arrays.asList(mav.port()));
        await("HUD at the renderer", 5000, () -> renderer.snapshot.getMavlinkHud() != null);
        Bitmap hud = renderer.renderSnapshotBitmap(800, 200);
        // Columns 380 to 419 are the middle 40 of 800, where the crosshair is expected.
        assertTrue(opaque(hud, 380, 420) > 0);

        // VR side by side: one copy per eye, nothing in the seam between the eyes.
        renderer.setVrMode(true, true, 0f, 0f);
        Bitmap vr = renderer.renderSnapshotBitmap(800, 200);
        // VR is turned off again at once so it doesn't carry into later captures.
        renderer.setVrMode(false, true, 0f, 0f);
        assertTrue(opaque(vr, 0, 380) > 0);
        assertTrue(opaque(vr, 420, 800) > 0);
        // Each eye gets its own half, and the 40 columns around the centre stay fully transparent.
        assertEquals(0, opaque(vr, 380, 420));

        container.sniffer.stop();
        await("disconnected at the renderer", 3000, () -> !renderer.snapshot.getConnected());
        assertNull(renderer.renderSnapshotBitmap(800, 200));
    }

    @Test
    public void fontLoaderReadsTheAsset() throws Exception {
        // A 384x612 atlas of 24x36 cells holds 16 columns by 17 rows of glyphs.
        FontAtlas atlas = font.OsdFontLoader.load(RuntimeEnvironment.getApplication());
        assertEquals(384, atlas.bitmap.getWidth());
        assertEquals(612, atlas.bitmap.getHeight());
        assertEquals(24, atlas.table.width);
        assertEquals(36, atlas.table.height);

        // Every pixel of glyph 'A' matches the asset's nibble through the palette.
        byte[] bin;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(OsdFontFormat.ASSET_NAME)) {
            bin = in.readAllBytes();
        }
        // A 16-byte header, then 260 glyphs of 432 bytes each (24 * 36 pixels at 4 bits), ending
        // at byte 112336.
        int glyphEnd = 16 + 260 * 432;
        int[] palette = new int[16];
        // Sixteen little-endian ARGB ints follow the glyphs.
        for (int i = 0; i < 16; i++) palette[i] = java.nio.ByteBuffer.wrap(bin, glyphEnd + 4 * i, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        // The lookup table starts 64 bytes after the glyphs, just after the palette, with 2 bytes
        // per character code; 'A' (65) is at offset 130.
        int lut = glyphEnd + 64 + 2 * 'A';
        int glyph = (bin[lut] & 0xFF) | (bin[lut + 1] & 0xFF) << 8;
        assertEquals(glyph, atlas.table.lookup(FcVariant.ARDUPILOT, 'A'));
        // Bit 0 of header byte 5 decides which nibble holds the even-numbered pixel.
        boolean lowFirst = (bin[5] & 1) != 0;
        int visible = 0;
        for (int p = 0; p < 24 * 36; p++) {
            int b = bin[16 + glyph * 432 + p / 2] & 0xFF;
            int index = ((p & 1) == 0) == lowFirst ? b & 0x0F : b >> 4;
            // Glyph g sits at atlas column g % 16 and row g / 16.
            int x = (glyph % 16) * 24 + p % 24;
            int y = (glyph / 16) * 36 + p / 24;
            assertEquals(palette[index], atlas.bitmap.getPixel(x, y));
            // At least one pixel must be non-transparent, so the test fails if the glyph comes out
            // blank.
            if (index != 0) visible++;
        }
        assertTrue(visible > 0);
    }

    @Test
    public void recreatedActivityAttachesTheOsdRendererAgain() throws Exception {
        OsdSurfaceRenderer renderer = container.osdSurfaceController;
        // Two rounds show that attaching again works after a detach, not just the first time.
        for (int round = 0; round < 2; round++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(controller.get().osdOverlaySurface).getFakeSurfaceHolder();
            StartHost.tellSurfaceCallbacks(holder, holder);
            assertFalse(renderer.released);
            assertSame(holder, renderer.surfaceHolder);
            assertTrue(renderer.surfaceValid);
            assertEquals(800, renderer.surfaceWidth);
            assertTrue(holder.getCallbacks().contains(renderer.getSurfaceCallback()));
            // Destroying the activity and idling the looper must leave the renderer without a
            // holder before the next round attaches.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(renderer.surfaceHolder);
        }
    }
}
