/*
 * Tests the ground-station web panel inside the overlay that MainActivity builds. start() points
 * the station address at loopback, builds and sets up the activity, and idles the main looper.
 * Each test opens the panel through the menu's media button. It then calls the WebView's recorded
 * chrome and view clients directly and checks visibility, the last loaded URL and the label texts.
 * Time moves only through idle, and tearDown destroys the activity unless a test has already done
 * so and cleared the controller.
 */
package com.selrovex.gcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dvr2.OverlayScreen;
import app.dvr2.MenuOverlayView;
import app.dvr2.WebViewPanel;

/** The ground station's web panel as MainActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class WebPanelTest {

    /**
     * The loopback address that start() sets, at port 8080; the panel's first load, its version
     * text and its error messages are all checked against it.
     */
    private static final String BASE = "http://127.0.0.1:8080";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OverlayScreen overlay;
    private WebViewPanel panel;

    private void start() {
        AppStartTest.pointAtLoopback();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        overlay = activity.overlayController;
        panel = overlay.webPanel;
        // Runs the start-up work that the activity posted before the test looks at any view.
        idle(100);
    }

    @After
    public void tearDown() {
        // The controller is null when start() never ran or a test already destroyed the activity,
        // so nothing is destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The 500 ms lets posted work and animations finish; opening the panel is checked as having
     * reached alpha 1 and translationX 0 within that time.
     */
    private void click(View v) {
        v.performClick();
        idle(500);
    }

    private void openFromMenu() {
        click(overlay.menuPanel.findViewById(R.id.mediaButton));
    }

    private String lastUrl() {
        // The shadow records only loadUrl calls, so navigation inside a page does not show up
        // here.
        return shadowOf(panel.webView).getLastLoadedUrl();
    }

    /**
     * Only isForMainFrame varies, and it is what the panel uses to tell a page failure from a
     * failing sub-resource.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(BASE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Only the description varies; the error code is the same in every test.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void menuOpensThePanelOnTheStationPageAndCloseCancelAndBackHideIt() {
        start();
        MenuOverlayView menu = overlay.menuPanel;
        assertEquals(View.GONE, panel.overlayView.getVisibility());
        assertTrue(menu.visible);
        openFromMenu();
        assertEquals(View.VISIBLE, panel.overlayView.getVisibility());
        assertEquals(1f, panel.backdropView.getAlpha(), 0.01f);
        assertEquals(0f, panel.panelView.getTranslationX(), 0.01f);
        assertEquals(BASE, lastUrl());
        // Seven seconds pass with the panel open, and the menu must not auto-hide during them; the
        // same wait after closing must hide it.
        idle(7000);
        assertTrue("menu must stay while the panel is open", menu.visible);

        click(panel.closeButton);
        assertEquals(View.GONE, panel.overlayView.getVisibility());
        assertFalse(panel.visible);
        idle(7000);
        assertFalse("auto-hide resumes once the panel is closed", menu.visible);

        // The page moved on inside the panel; reopening with the same address keeps it.
        panel.webView.loadUrl(BASE + "/ota");
        openFromMenu();
        assertEquals(BASE + "/ota", lastUrl());
        // Back closes the panel and does not finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(500);
        assertEquals(View.GONE, panel.overlayView.getVisibility());
        assertFalse(activity.isFinishing());

        openFromMenu();
        click(panel.cancelButton);
        assertEquals(View.GONE, panel.overlayView.getVisibility());
    }

    @Test
    public void progressErrorViewAndReloadButtons() {
        start();
        openFromMenu();
        WebChromeClient chrome = shadowOf(panel.webView).getWebChromeClient();
        WebViewClient client = shadowOf(panel.webView).getWebViewClient();
        // A progress of 40 shows the bar with that value; onPageFinished hides it.
        chrome.onProgressChanged(panel.webView, 40);
        assertEquals(View.VISIBLE, panel.progressBar.getVisibility());
        assertEquals(40, panel.progressBar.getProgress());
        client.onPageFinished(panel.webView, BASE);
        assertEquals(View.GONE, panel.progressBar.getVisibility());

        client.onReceivedError(panel.webView, request(false), error("net::ERR_FAILED"));
        assertEquals("a failing image is no page error", View.GONE, panel.errorView.getVisibility());
        // Brings the progress bar back first, to check that a main-frame error hides it again.
        chrome.onProgressChanged(panel.webView, 10);
        client.onReceivedError(panel.webView, request(true), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(View.VISIBLE, panel.errorView.getVisibility());
        assertEquals(View.GONE, panel.progressBar.getVisibility());
        assertEquals("Cannot open " + BASE + ": net::ERR_CONNECTION_REFUSED", panel.errorText.getText().toString());

        // Both buttons reload BASE, even after the page has moved to about:blank, and both clear
        // the error view.
        for (TextView button : new TextView[] {panel.refreshButton, panel.installButton}) {
            panel.webView.loadUrl("about:blank");
            click(button);
            assertEquals(BASE, lastUrl());
            assertEquals("a new load clears the error view", View.GONE, panel.errorView.getVisibility());
            // A description of only whitespace is shown as "unknown error".
            client.onReceivedError(panel.webView, request(true), error(" "));
            assertEquals("Cannot open " + BASE + ": unknown error", panel.errorText.getText().toString());
        }
    }

    @Test
    public void fileInputOpensTheDocumentPickerAndHandsThePickBackToThePage() {
        start();
        openFromMenu();
        WebChromeClient chrome = shadowOf(panel.webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        // Each list collects what the page's file input receives, one entry per answer.
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();

        assertTrue(chrome.onShowFileChooser(panel.webView, first::add, null));
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker asks for a document of any MIME type.
        assertArrayEquals(new String[] {"*/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A second file input while the first is still open answers the first with nothing.
        assertTrue(chrome.onShowFileChooser(panel.webView, second::add, null));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        picker = shadow.getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://docs/document/fw.bin");
        // An OK result carrying data answers only the pending chooser, with a one-element array.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {file}, second.get(0));

        assertTrue(chrome.onShowFileChooser(panel.webView, third::add, null));
        // A cancelled result answers with null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull(third.get(0));
        // The earlier answer to second is left as it was.
        assertEquals(1, second.size());

        // A device without a document picker: the page's input is answered at once, with a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Uri[]> fourth = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(panel.webView, fourth::add, null));
        assertEquals(1, fourth.size());
        assertNull(fourth.get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot open file picker: "));
    }

    private EditText openAddressDialog() {
        // The button labelled for the address opens an AlertDialog; its text field is searched out
        // of the dialog's view tree.
        click(panel.fileButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sets the text, presses the positive button, then idles so the dialog's handler and any
     * reload run.
     */
    private void confirm(EditText field, String text) {
        field.setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    @Test
    public void addressDialogSetsAndClearsTheManualOverride() {
        start();
        ArgusApp app = (ArgusApp) activity.getApplication();
        openFromMenu();
        EditText field = openAddressDialog();
        assertEquals("e.g. 192.168.1.1", field.getHint().toString());
        // The field starts with the current manual host.
        assertEquals("the current setting", "127.0.0.1", field.getText().toString());

        // The surrounding spaces are trimmed, and the trimmed host is stored, made the active
        // endpoint, shown as the version text and loaded into the open panel.
        confirm(field, " localhost ");
        assertEquals("localhost", activity.getSharedPreferences("argus_ui_prefs", 0).getString("gs_manual_host", null));
        assertEquals("localhost", app.appContainer.networkMonitor.getActiveEndpoint().getValue().getGsHost());
        assertEquals("Address set: localhost", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:8080", panel.versionText.getText().toString());
        assertEquals("the open panel follows the new address", "http://localhost:8080", lastUrl());

        // Stopped first: clearing falls back to the default station address, which must not be polled.
        controller.pause().stop();
        field = openAddressDialog();
        assertEquals("localhost", field.getText().toString());
        // Text of only whitespace removes the stored host, and the active endpoint falls back to
        // the configured fallback host.
        confirm(field, "  ");
        assertNull(activity.getSharedPreferences("argus_ui_prefs", 0).getString("gs_manual_host", null));
        assertEquals(app.appContainer.endpointConfig.getFallbackGsHost(),
                app.appContainer.networkMonitor.getActiveEndpoint().getValue().getGsHost());
        assertEquals("Address cleared, automatic search", ShadowToast.getTextOfLatestToast());
        // Destroyed here and the controller cleared, so tearDown does not pause the stopped
        // activity again.
        controller.destroy();
        controller = null;
    }

    @Test
    public void panelShowsTheActiveEndpointAndRelabelsOnLanguageSwitch() {
        start();
        assertEquals(BASE, panel.versionText.getText().toString());
        openFromMenu();
        // The error is raised before the switch, so the relabel must also rewrite error text that
        // is already showing.
        shadowOf(panel.webView).getWebViewClient()
                .onReceivedError(panel.webView, request(true), error("timeout"));
        // After the switch every panel label changes to Chinese, including the error text (with a
        // full-width colon) and the address dialog's hint.
        click(overlay.menuPanel.languageButton);
        assertEquals("地面站", panel.titleText.getText().toString());
        assertEquals("重新加载", panel.installButton.getText().toString());
        assertEquals("刷新", panel.refreshButton.getText().toString());
        assertEquals("关闭", panel.closeButton.getText().toString());
        assertEquals("地址", panel.fileButton.getText().toString());
        assertEquals("无法打开 " + BASE + "：timeout", panel.errorText.getText().toString());
        assertEquals("例如 192.168.1.1", openAddressDialog().getHint().toString());
    }
}
