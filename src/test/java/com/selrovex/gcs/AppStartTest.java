/*
 * Checks that the application has built its container and that launching MainActivity shares that
 * container, initializes the overlay and picks up the GS host setting. pointAtLoopback is also
 * used by the other tests to write that setting.
 */
package com.selrovex.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.dvr2.OverlayScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Points the GS address setting at this machine, as a user would before the app connects. */
    public static void pointAtLoopback() {
        // commit writes synchronously, so the host is stored before any activity or network
        // monitor reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("argus_ui_prefs", 0)
                .edit().putString("gs_manual_host", "127.0.0.1").commit();
    }

    @Test
    public void appBuildsItsContainerAndActivityBuildsTheOverlay() {
        ArgusApp app = (ArgusApp) RuntimeEnvironment.getApplication();
        assertNotNull(app.appContainer);
        // Written after the container exists but before the activity starts. The host is still the
        // one the active endpoint reports.
        pointAtLoopback();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertSame(app.appContainer, activity.appContainer);
        OverlayScreen overlay = activity.overlayController;
        assertNotNull(overlay);
        assertTrue(overlay.initialized);
        assertNotNull(overlay.menuPanel);
        assertEquals(View.VISIBLE, overlay.telemetryPanel.getVisibility());
        assertEquals("127.0.0.1", app.appContainer.networkMonitor.getActiveEndpoint().getValue().getGsHost());
        // Runs the activity through its stop lifecycle so nothing keeps running after the test.
        controller.pause().stop().destroy();
    }
}
