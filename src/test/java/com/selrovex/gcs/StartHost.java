/*
 * Runs one full app start under Robolectric as a program and leaves a printout and a screenshot.
 * main runs the single test through JUnit, and the test does the rest in order. It registers an
 * H.264 decoder, builds MainActivity, and gives both SurfaceViews a real surface through
 * tellSurfaceCallbacks before any clock runs. It then advances real time and the main looper
 * together, taps the video, and prints what the app container and the overlay panels hold. Last,
 * it composes a PNG: black, then the OSD bitmap, then the overlay views on top.
 */
package com.selrovex.gcs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.dvr2.OverlayScreen;

import com.selrovex.gcs.core.contract.OsdFrameSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric plays the device and this class does the host's part. It points the GS
 * address setting at this machine, lets Robolectric create ArgusApp and MainActivity, gives the
 * surfaces to the app as the window system does, runs the main looper for some seconds, prints
 * what the panels show and saves the window as target/start-screen.png.
 * Run: mvn -q test-compile exec:exec@start (README), with the GS stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    /**
     * Going through JUnitCore lets the Robolectric runner set up its sandbox, which a plain main
     * cannot do. The exit code is 0 only when the test passed, so a calling script can check it.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(StartHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** As the window system does: tells the fake holder's callbacks, including those added while they run, of an 800x450 surface. */
    public static void tellSurfaceCallbacks(ShadowSurfaceView.FakeSurfaceHolder fake, SurfaceHolder holder) {
        // Each callback is told exactly once, and the outer loop repeats until every registered
        // callback has been told. A callback that adds another during surfaceCreated or
        // surfaceChanged makes the loop run again for just the new one. The list is copied on each
        // pass so that such additions never change the list while it is being iterated.
        Set<SurfaceHolder.Callback> told = new HashSet<>();
        while (!told.containsAll(fake.getCallbacks())) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                if (told.add(callback)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, 1, 800, 450);
                }
            }
        }
    }

    @Test
    public void run() throws Exception {
        AppStartTest.pointAtLoopback();
        // An H.264 decoder, as a device has one.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        // Puts the decoder in the codec list with a Surface colour format, so an AVC decoder
        // lookup at 1920x1080 finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Both buffer sizes are 1 << 20 = 1,048,576 bytes, and the codec callback does nothing
        // with the buffers it gets.
        ShadowMediaCodec.addDecoder("c2.host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {}));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The window system gives each SurfaceView a surface and tells its callbacks.
        for (SurfaceView view : new SurfaceView[] {activity.primaryVideoSurface, activity.osdOverlaySurface}) {
            ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
            // A real 800x450 RGBA surface with two buffers, matching the size that
            // tellSurfaceCallbacks reports.
            Surface surface = ImageReader.newInstance(800, 450, PixelFormat.RGBA_8888, 2).getSurface();
            // getSurface returns the ImageReader surface. Every other holder call goes by
            // reflection to the fake holder, so its callback list and other behaviour stay in
            // place.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
            tellSurfaceCallbacks(fake, holder);
        }
        // Set by the system property start.seconds, with 8 as the default. Eight seconds gives 80
        // steps of 100 ms.
        int seconds = Integer.getInteger("start.seconds", 8);
        for (int i = 0; i < seconds * 10; i++) {
            // The sleep gives background threads real time to work, while idleFor moves the main
            // looper's clock by the same 100 ms, so the two clocks stay roughly together.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        OverlayScreen overlay = activity.overlayController;
        // A tap on the video shows the menu, as a user does.
        overlay.touchShield.performClick();
        // Lets the work posted by the click run before the panel texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("GS endpoint: " + activity.appContainer.networkMonitor.getActiveEndpoint().getValue());
        System.out.println("Video: " + activity.appContainer.videoPipeline.getPrimaryState().getValue());
        OsdFrameSnapshot osd = activity.appContainer.sniffer.getSnapshot().getValue();
        System.out.println("OSD: connected=" + osd.getConnected() + " port=" + osd.getActivePort() + " " + osd.getActiveProtocol());
        System.out.println("Telemetry panel: " + overlay.telemetryPanel.statusText.getText()
                + " | " + overlay.telemetryPanel.detailText.getText());
        System.out.println("Banner" + (overlay.gsStatusRow.getVisibility() == View.VISIBLE ? " (shown): " : " (hidden): ")
                + overlay.gsStatusText.getText());
        System.out.println("Menu: " + ((TextView) overlay.menuPanel.findViewById(R.id.recordingText)).getText());

        // As the compositor does: the surfaces (video, black here, then the OSD layer) under the
        // overlay views; Robolectric draws no SurfaceView content and punches no holes.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // When this returns null, only black lies under the overlay views.
        Bitmap osdLayer = activity.appContainer.osdSurfaceController.renderSnapshotBitmap(root.getWidth(), root.getHeight());
        if (osdLayer != null) {
            canvas.drawBitmap(osdLayer, 0f, 0f, null);
        }
        int[] at = new int[2];
        // The overlay container's offset in the window; translating by it draws the views where
        // they sit on screen.
        overlay.overlayContainer.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        overlay.overlayContainer.draw(canvas);
        // A relative path, resolved against the working directory; the target directory must
        // already exist, or FileOutputStream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved: " + png.getAbsolutePath());
    }
}
