/*
 * Drives the overlay UI through MainActivity against a fake GS. The GS is a loopback HTTP server
 * that answers /api/status with fixed RF figures and two free UDP ports, and records every other
 * request's path and body in posts. Tests launch, click menu views or send keys, advance the
 * paused main looper's clock with idle to pass UI timeouts, and read toasts, view text,
 * preferences and container state. The volatile switches change the server's answers in the middle
 * of a test, because the server reads them on its own threads.
 */
package com.selrovex.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.container.AppContainer;
import app.dvr2.OverlayScreen;
import app.dvr2.MenuOverlayView;
import app.ui.compat.CompatHelper;
import com.selrovex.gcs.core.contract.ArgusEndpointConfig;
import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.VideoStreamState;

/** The overlay UI, driven through MainActivity the way a user touches it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayUiTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OverlayScreen overlay;
    private AppContainer app;
    private HttpServer gs;
    /**
     * Copy-on-write because server threads add to it while the test thread scans it.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * Chosen once per test, on the first launch, and reported by the GS as its primary and
     * secondary video ports.
     */
    private int port1, port2;
    /**
     * Placed into gs_video_dst of every status reply.
     */
    private volatile String videoDst = "auto";
    /**
     * When true, every request gets 503, so the GS looks unreachable.
     */
    private volatile boolean gsDown;
    /**
     * When true, only /api/rx_local gets 503.
     */
    private volatile boolean rxLocalDown;

    /**
     * Starts MainActivity as the launcher does, with the GS address set to this machine. The GS is
     * a loopback HTTP server on a free port (the address setting holds only the host, the port comes
     * from the endpoint config) that reports free UDP ports for both video streams.
     */
    private void launch() throws Exception {
        // A second launch in the same test reuses the server and its ports.
        if (gs == null) {
            port1 = freeUdpPort();
            port2 = freeUdpPort();
            gs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            gs.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Status polls are left out, so posts holds only the commands the UI sent.
                if (!path.equals("/api/status")) posts.add(path + " " + body);
                byte[] out = (path.equals("/api/status") ? String.format("{\"rf_stats\":{\"ant0_rssi\":-40,"
                        + "\"ant1_rssi\":-42,\"ant0_snr\":25,\"ant1_snr\":23,\"rx_kbps\":4100},\"rx_soc_temp\":51,"
                        + "\"rx_config\":{\"channel\":149,\"gs_video_port\":%d,\"gs_video_port2\":%d,\"gs_video_dst\":\"%s\"}}",
                        port1, port2, videoDst) : "{}").getBytes(StandardCharsets.UTF_8);
                // && binds tighter than ||. The reply is 503 for every path while gsDown, or for
                // /api/rx_local alone while rxLocalDown.
                ex.sendResponseHeaders(gsDown || rxLocalDown && path.equals("/api/rx_local") ? 503 : 200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            gs.start();
        }
        AppStartTest.pointAtLoopback();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        overlay = activity.overlayController;
        app = activity.appContainer;
        ArgusEndpointConfig c = app.endpointConfig;
        // Restarts monitoring with the config's own defaults. The host is the fallback GS host,
        // the HTTP port is this server's port, and the second argument is null.
        app.networkMonitor.start(c.copy(c.getFallbackGsHost(), null, gs.getAddress().getPort(), c.getDefaultPrimaryUdpPort(),
                c.getDefaultSecondaryUdpPort(), c.getDefaultUart1Port(), c.getDefaultUart2Port(),
                c.getAppTakeoverOsdDefault(), c.getKeyCodeToggleDvr(), c.getKeyCodeSnapshot(), c.getKeyCodeSwitchStream()));
        // The primary port in telemetry comes only from a status reply, so seeing port1 proves the
        // GS was reached.
        waitFor("GS reachable", () -> app.controlRepository.getTelemetry().getValue().getPrimaryVideoPort() == port1);
        idle(Duration.ofMillis(300));
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (gs != null) gs.stop(0);
    }

    /**
     * Advances the main looper's clock, so delayed UI tasks such as the menu's auto-hide fire.
     */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * Unlike idle, this runs only tasks already due and lets real time pass for server and network
     * threads. Fails after 5 seconds.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A finger tap on the video, left of the menu, dispatched through the window as a real touch. */
    private void tapVideo() {
        View root = activity.getWindow().getDecorView();
        // Half way to the menu's left edge, at mid height. The assertion ensures the menu has been
        // laid out with room to its left.
        float x = overlay.menuPanel.getLeft() / 2f, y = root.getHeight() / 2f;
        assertTrue(x > 0);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(Duration.ofMillis(300));
    }

    private View menu(int id) {
        return overlay.menuPanel.findViewById(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("argus_ui_prefs", 0);
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapOnVideoTogglesMenuWhichHidesAfterSixSecondsUnlessHeld() throws Exception {
        launch();
        MenuOverlayView menu = overlay.menuPanel;
        // The menu is shown at launch and hides 6 s later. Counting launch's 300 ms, it is still
        // shown at 5.3 s and hidden at 6.5 s.
        idle(Duration.ofSeconds(5));
        assertTrue(shown(menu));
        idle(Duration.ofMillis(1200));
        assertFalse("auto-hide after 6 s", shown(menu));

        tapVideo();
        assertTrue(menu.visible && shown(menu));
        tapVideo();
        assertFalse(shown(menu));
        // The third tap reopens the menu for the steps below.
        tapVideo();

        // expand/collapse the actions section
        View details = menu(R.id.detailsPanel);
        assertTrue(shown(details));
        menu(R.id.expandButton).performClick();
        assertFalse(shown(details));
        menu(R.id.expandButton).performClick();
        assertTrue(shown(details));

        // a dragged slider holds the menu open; releasing it restarts the 6 s
        SeekBar gap = (SeekBar) ((ViewGroup) overlay.adjustPanel.getChildAt(1)).getChildAt(1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(gap).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(gap);
        idle(Duration.ofSeconds(10));
        assertTrue("paused while dragging", shown(menu));
        // Releasing the slider restarts the 6 s: still shown after 5 s, hidden after 6.3 s.
        drag.onStopTrackingTouch(gap);
        idle(Duration.ofSeconds(5));
        assertTrue(shown(menu));
        idle(Duration.ofMillis(1300));
        assertFalse(shown(menu));

        // the open web panel holds it open too, until it is closed
        tapVideo();
        menu(R.id.mediaButton).performClick();
        assertTrue(overlay.webPanel.visible);
        idle(Duration.ofSeconds(10));
        assertTrue("paused while the web panel is open", shown(menu));
        overlay.webPanel.closeButton.performClick();
        idle(Duration.ofSeconds(5));
        assertTrue(shown(menu));
        idle(Duration.ofMillis(1300));
        assertFalse(shown(menu));
        // Once the web panel is closed, the same tap point reaches the video again and opens the
        // menu.
        tapVideo(); // the closed web panel no longer covers the video
        assertTrue(shown(menu));
    }

    @Test
    public void menuButtonsReachTheirActions() throws Exception {
        launch();
        // stream switch (row one): the video listens on the GS's secondary port
        menu(R.id.oneClickButton).performClick();
        assertEquals("Secondary stream (port " + port2 + ")", toast());
        waitFor("listening", () -> app.videoPipeline.getPrimaryState().getValue().equals(new VideoStreamState.Listening(port2)));
        waitFor("row one relabelled", () -> text(menu(R.id.oneClickText)).equals("Stream: secondary"));
        // air recording (off at the GS) is switched on
        menu(R.id.modeButton).performClick();
        waitFor("air rec toast", () -> "Air unit recording on".equals(toast()));
        // The exact JSON body the GS received for air recording.
        assertTrue(posts.contains("/api/tx_video {\"rec_mode\":\"clean\"}"));
        // capture: the surface has no frame under test, so the capture fails with a toast
        menu(R.id.recordButton).performClick();
        // With no decoded frame on the surface, the capture fails and the toast gives the reason.
        assertTrue(toast(), toast().startsWith("Snapshot failed: "));
        // app OSD takeover (row two): the OSD switches at once, the label and the GS follow
        menu(R.id.osdTakeoverButton).performClick();
        // The OSD switches at once, while the toast and the label wait for the GS.
        assertFalse(app.osdSurfaceController.getEnabled().getValue());
        waitFor("takeover off", () -> "Air OSD restored".equals(toast())
                && text(menu(R.id.osdTakeoverText)).equals("App OSD off"));
    }

    @Test
    public void telemetryPanelShowsStationVideoAndDvrState() throws Exception {
        launch();
        // Built from the status reply: both antennas' RSSI and SNR, rx_kbps, the channel and
        // rx_soc_temp. The reply has no TX temperature, and the panel shows 0.
        assertEquals("GS 127.0.0.1 · RSSI -40/-42 dBm · SNR 25/23 dB · 4100 kbps · CH 149 · TX 0°C RX 51°C",
                overlay.telemetryPanel.statusText.getText().toString());
        // No stream has started, so the first line is a dash and the second shows DVR state.
        assertEquals("—\nDVR idle", overlay.telemetryPanel.detailText.getText().toString());
        assertFalse("taps pass through to the shield", overlay.telemetryPanel.isClickable());
    }

    @Test
    public void collectorsFeedDvrVideoAndEndpointChangesToThePanels() throws Exception {
        launch();
        // The status bar toggles recording. With no video the recorder stays waiting for a key
        // frame, and both panels show that.
        menu(R.id.statusBar).performClick();
        assertEquals("Recording started", toast());
        idle(Duration.ofMillis(100));
        assertEquals(DvrState.WaitingKeyFrame.INSTANCE, app.dvrRecorder.getState().getValue());
        assertEquals("—\nWaiting for key frame", overlay.telemetryPanel.detailText.getText().toString());
        assertEquals("Waiting for key frame", text(menu(R.id.recordingText)));
        menu(R.id.statusBar).performClick();
        idle(Duration.ofMillis(100));
        assertEquals("DVR idle", text(menu(R.id.recordingText)));

        menu(R.id.oneClickButton).performClick(); // the stream switch starts the video on the GS's port
        // Once the stream listens on port2, the first detail line names the port and that no video
        // has come yet.
        waitFor("video line", () -> overlay.telemetryPanel.detailText.getText().toString()
                .equals(":" + port2 + " · Waiting for video…\nDVR idle"));

        // A manual host override changes the shown host. The web panel shows the server URL with
        // that host.
        app.networkMonitor.updateManualOverride("localhost");
        String url = "http://localhost:" + gs.getAddress().getPort();
        waitFor("endpoint shown", () -> overlay.telemetryPanel.statusText.getText().toString().startsWith("GS localhost · ")
                && overlay.webPanel.versionText.getText().toString().equals(url));
    }

    @Test
    public void noVideoBannerNamesTheStreamAndItsActionSendsVideoHere() throws Exception {
        // With video sent elsewhere and the local bind failing, the banner and the automatic
        // rebind can both be seen.
        videoDst = "elsewhere"; // the GS sends the video to another receiver
        rxLocalDown = true; // and at first cannot send it here
        launch();
        View banner = overlay.gsStatusRow;
        List<SurfaceHolder.Callback> surface =
                new ArrayList<>(shadowOf(activity.primaryVideoSurface).getFakeSurfaceHolder().getCallbacks());
        // surfaceCreated starts the primary on port1, as the GS reports.
        for (SurfaceHolder.Callback cb : surface) cb.surfaceCreated(activity.primaryVideoSurface.getHolder());
        waitFor("listening", () -> app.videoPipeline.getPrimaryState().getValue().equals(new VideoStreamState.Listening(port1)));
        // The banner appears between 1.8 s and 2.2 s after listening starts with no video.
        idle(Duration.ofMillis(1800));
        assertFalse(shown(banner));
        idle(Duration.ofMillis(400));
        assertTrue(shown(banner));
        assertEquals("Primary stream, port " + port1 + ": no video", overlay.gsStatusText.getText().toString());
        String bind = "/api/rx_local {\"gs_video_dst\":\"auto\"}";
        // One automatic rebind POST is sent, gets 503, and is reported by a toast.
        waitFor("re-bind tried once by itself", () -> posts.contains(bind)
                && "Video port unavailable: video could not be sent here".equals(toast()));
        rxLocalDown = false;

        // The banner action sends the same POST again, and now it succeeds.
        overlay.bannerAction.performClick();
        waitFor("banner action", () -> posts.stream().filter(bind::equals).count() == 2
                && "Video now sent to this device".equals(toast()));

        gsDown = true;
        waitFor("GS gone", () -> !app.controlRepository.getTelemetry().getValue().getGsReachable());
        // Switching language while the banner is shown relabels it in the new language from the
        // GS-unreachable state.
        menu(R.id.languageButton).performClick(); // a shown banner is relabelled from the current state
        assertEquals("无法连接地面站", overlay.gsStatusText.getText().toString());
        // Stopping the stream hides the banner.
        for (SurfaceHolder.Callback cb : surface) cb.surfaceDestroyed(activity.primaryVideoSurface.getHolder());
        idle(Duration.ofMillis(100));
        assertFalse(shown(banner));
    }

    @Test
    public void vrModeWithCalibrationSlidersResetAndPrefs() throws Exception {
        launch();
        // Each row holds the slider at child 1 and its value text at child 2. The offset row's
        // reset button is child 3.
        LinearLayout offsetRow = (LinearLayout) overlay.adjustPanel.getChildAt(0);
        LinearLayout gapRow = (LinearLayout) overlay.adjustPanel.getChildAt(1);
        SeekBar ipd = (SeekBar) offsetRow.getChildAt(1);
        SeekBar gap = (SeekBar) gapRow.getChildAt(1);
        assertFalse(shown(overlay.adjustPanel));

        // Turning VR on hides the telemetry panel and shows the calibration bar. Both video and
        // OSD enter VR mode.
        menu(R.id.settingsButton).performClick();
        assertEquals("VR on", toast());
        assertFalse(shown(overlay.telemetryPanel));
        assertTrue(shown(overlay.adjustPanel));
        assertTrue(app.videoPipeline.getVrMode() && app.osdSurfaceController.getVrEnabled());
        idle(Duration.ofMillis(100));
        assertEquals("VR on", text(menu(R.id.settingsText)));

        // Progress 15 is a zero offset, so 11 gives -4. Progress 40 ends at the maximum +15, which
        // is 0.15 in the pipeline and 15 in preferences.
        drag(ipd, 40);
        // Gap 7 shows as 7%, reaches the OSD as 0.07 and is stored as 7.
        drag(gap, 7);
        assertEquals("+15", text(offsetRow.getChildAt(2)));
        assertEquals("7%", text(gapRow.getChildAt(2)));
        assertEquals(0.15f, app.videoPipeline.getVrIpdOffset(), 1e-6);
        assertEquals(0.07f, app.osdSurfaceController.getVrCenterY(), 1e-6);
        assertEquals(15, prefs().getInt("vr_ipd_offset_pct", 99));
        assertEquals(7, prefs().getInt("vr_center_gap_pct", 99));
        drag(ipd, 11);
        assertEquals("-4", text(offsetRow.getChildAt(2)));

        // Reset restores both sliders: the offset slider to its zero point 15 and the gap to 0.
        // Both preferences return to 0.
        offsetRow.getChildAt(3).performClick(); // reset
        assertEquals(15, ipd.getProgress());
        assertEquals(0, gap.getProgress());
        assertEquals("0", text(offsetRow.getChildAt(2)));
        assertEquals(0f, app.videoPipeline.getVrCenterGap(), 1e-6);
        assertEquals(0, prefs().getInt("vr_ipd_offset_pct", 99));
        assertEquals(0, prefs().getInt("vr_center_gap_pct", 99));

        // The calibration bar is hidden and shown along with the menu.
        tapVideo(); // menu hides: calibration bar goes with it
        assertFalse(shown(overlay.adjustPanel));
        tapVideo();
        assertTrue(shown(overlay.adjustPanel));
        menu(R.id.settingsButton).performClick();
        assertEquals("VR off", toast());
        assertTrue(shown(overlay.telemetryPanel));
        assertFalse(shown(overlay.adjustPanel));
        assertFalse(app.videoPipeline.getVrMode());
    }

    @Test
    public void storedCalibrationIsClampedAndVrStartsOffEverywhere() throws Exception {
        // Both stored values lie outside the slider ranges. Offset -40 shows as -15 at progress 0,
        // and gap 30 is capped at 12.
        prefs().edit().putInt("vr_ipd_offset_pct", -40).putInt("vr_center_gap_pct", 30).commit();
        launch();
        LinearLayout offsetRow = (LinearLayout) overlay.adjustPanel.getChildAt(0);
        LinearLayout gapRow = (LinearLayout) overlay.adjustPanel.getChildAt(1);
        assertEquals(0, ((SeekBar) offsetRow.getChildAt(1)).getProgress());
        assertEquals("-15", text(offsetRow.getChildAt(2)));
        assertEquals(12, ((SeekBar) gapRow.getChildAt(1)).getProgress());
        assertEquals("12%", text(gapRow.getChildAt(2)));
        // left in VR, the next start shows "VR off": video and OSD must agree
        menu(R.id.settingsButton).performClick();
        controller.pause().stop().destroy();
        launch();
        assertEquals("VR off", text(menu(R.id.settingsText)));
        assertFalse(app.videoPipeline.getVrMode());
        assertFalse(app.osdSurfaceController.getVrEnabled());
    }

    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void aspectLockGivesBothSurfacesTheCentredSixteenByNineBox() throws Exception {
        launch();
        View container = overlay.overlayContainer;
        int w = container.getWidth(), h = container.getHeight();
        // The default screen is taller than 16:9, so the locked box takes the full width and a
        // height of w * 9 / 16.
        assertTrue(w > 0 && h * 16 > w * 9); // the default screen is taller than 16:9
        assertBox(w, w * 9 / 16); // locked by default, applied after the first layout

        menu(R.id.aspectButton).performClick();
        assertEquals("Full screen", toast());
        assertFalse(prefs().getBoolean("lock_aspect_16_9", true));
        // -1 is MATCH_PARENT, so both surfaces fill the container.
        assertBox(-1, -1);
        idle(Duration.ofMillis(100));
        assertEquals("Fill", text(menu(R.id.aspectText)));

        menu(R.id.aspectButton).performClick();
        assertEquals("16:9 locked", toast());
        assertTrue(prefs().getBoolean("lock_aspect_16_9", false));
        idle(Duration.ofMillis(100));
        assertEquals("16:9", text(menu(R.id.aspectText)));
        // In a 1000x400 container the height limits the box: width 400 * 16 / 9 = 711, height 400.
        container.layout(0, 0, 1000, 400); // a wider container keeps its height
        assertBox(400 * 16 / 9, 400);
        // VR mode fills the container even while the 16:9 lock is on.
        menu(R.id.settingsButton).performClick(); // VR always fills
        assertBox(-1, -1);
    }

    private void assertBox(int w, int h) {
        // The video and OSD surfaces must always get the same box.
        for (View s : new View[] {activity.primaryVideoSurface, activity.osdOverlaySurface}) {
            ViewGroup.LayoutParams p = s.getLayoutParams();
            assertEquals(w, p.width);
            assertEquals(h, p.height);
        }
    }

    @Test
    public void languageSwitchRelabelsPanelsAndIsKeptForTheNextStart() throws Exception {
        // Leading spaces and letter case are ignored, and either '-' or '_' may follow "zh". "zht"
        // is not a zh tag and falls back to English.
        assertEquals("zh", CompatHelper.resolveLanguage(" zh-Hans"));
        assertEquals("zh", CompatHelper.resolveLanguage("ZH_tw"));
        assertEquals("en", CompatHelper.resolveLanguage("zht"));
        String sys = CompatHelper.resolveLanguage(CompatHelper.getSystemLanguage());
        // The test environment's system language resolves to English.
        assertEquals("en", sys);
        launch();
        menu(R.id.languageButton).performClick();
        assertEquals("语言已切换", toast());
        assertEquals("控制", text(menu(R.id.titleText)));
        assertEquals("English", text(menu(R.id.languageButton)));
        assertEquals("将视频发送到本机", overlay.bannerAction.getText().toString());
        // The choice is saved, so a later start uses it.
        assertEquals("zh", CompatHelper.getSavedLanguage(activity));
        controller.pause().stop().destroy();

        launch(); // started again in the saved language
        // The saved language applies to the activity's resources as well as the menu.
        assertEquals("控制", activity.getString(R.string.menu_title));
        assertEquals("控制", text(menu(R.id.titleText)));
        menu(R.id.languageButton).performClick();
        assertEquals("Controls", text(menu(R.id.titleText)));
        // a manual choice saved under another system language no longer applies
        prefs().edit().putString("manual_lang", "zh").putString("manual_lang_sys", "zh").commit();
        assertEquals(sys, CompatHelper.getSavedLanguage(activity));
    }

    @Test
    public void hardwareKeysToggleDvrSnapshotAndStream() throws Exception {
        launch();
        // Key 130 starts DVR, and the recorder waits for a key frame. Key 131 stops it.
        assertTrue(activity.onKeyDown(130, null));
        assertEquals(DvrState.WaitingKeyFrame.INSTANCE, app.dvrRecorder.getState().getValue());
        assertTrue(activity.onKeyDown(131, null));
        assertEquals(DvrState.Idle.INSTANCE, app.dvrRecorder.getState().getValue());
        for (int key : new int[] {27, 120, 132}) {
            // The toast is cleared before each key, so every wait sees that key's own snapshot
            // toast.
            ShadowToast.reset();
            assertTrue(activity.onKeyDown(key, null));
            waitFor("snapshot toast " + key, () -> toast() != null && toast().startsWith("Snapshot"));
        }
        // Keys 87, 103 and 133 move the stream between the two GS ports, and each toast names the
        // port.
        assertTrue(activity.onKeyDown(87, null));
        assertEquals("Secondary stream (port " + port2 + ")", toast());
        assertTrue(activity.onKeyDown(103, null));
        assertEquals("Primary stream (port " + port1 + ")", toast());
        assertTrue(activity.onKeyDown(133, null));
        assertEquals("Secondary stream (port " + port2 + ")", toast());
        ShadowToast.reset();
        // An unmapped key is not consumed and shows no toast.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(null, toast());
    }

    @Test
    public void backClosesWebPanelThenMediaListThenMenuThenLeaves() throws Exception {
        launch();
        // Opens the media list dialog and the web panel on top of it, the deepest state back has
        // to unwind.
        menu(R.id.recordingButton).performClick();
        menu(R.id.mediaButton).performClick();
        assertNotNull(overlay.mediaListPanel.dialog);
        assertTrue(overlay.mediaListPanel.dialog.isShowing());
        assertTrue(overlay.webPanel.visible);

        // Each back press closes one layer: web panel, media list, menu. Only the fourth press
        // finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(overlay.webPanel.visible);
        assertTrue(overlay.mediaListPanel.dialog.isShowing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(overlay.mediaListPanel.dialog == null || !overlay.mediaListPanel.dialog.isShowing());
        assertTrue(overlay.menuPanel.visible);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(overlay.menuPanel.visible);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static int freeUdpPort() throws Exception {
        // Binds on loopback with port 0, and the chosen port is free again once the socket closes.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
