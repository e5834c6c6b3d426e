/*
 * Robolectric tests drive the app's shared DvrRecorder and the MainActivity overlay. Helpers build
 * H.264 units, step the main looper until background work settles, and catch the toast an action
 * raises. The recording tests feed units and check the WaitingKeyFrame, Recording and Idle states
 * and MediaStore publication. The media-list tests register FakeMediaStore under the "media"
 * authority, seed it and the folders with files, and open, share and delete entries through the
 * list's item views.
 */
package app.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.dvr2.DvrMediaScreen;
import app.dvr2.OverlayScreen;

import com.selrovex.gcs.AppStartTest;
import com.selrovex.gcs.ArgusApp;
import com.selrovex.gcs.MainActivity;
import com.selrovex.gcs.R;
import com.selrovex.gcs.core.contract.AccessUnit;
import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.MediaEntry;
import com.selrovex.gcs.core.contract.VideoCodecType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone DVR as AppContainer builds it: recording, snapshots, the media list and its actions. */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {
    /**
     * Codec-config arrays attached only to key units by unit(); the tests only need them present
     * or absent.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    private final ArgusApp app = (ArgusApp) RuntimeEnvironment.getApplication();
    /**
     * One recorder per application instance, so its state carries across calls within a test.
     */
    private final DvrRecorder dvr = app.appContainer.dvrRecorder;

    /** An H.264 access unit as the assembler emits it: key units carry SPS/PPS, others none. */
    private static AccessUnit unit(boolean key, long captureUs, int length) {
        // The array is 4 bytes longer than the length passed with it; bytesWritten later sums
        // these lengths, 1000 + 200 = 1200 in the first test.
        return new AccessUnit(VideoCodecType.H264, new byte[length + 4], length, 0, captureUs, key, false,
                key ? SPS : null, key ? PPS : null, 1280, 720);
    }

    private File appDir(String type) {
        return new File(app.getExternalFilesDir(type), "SkyCam");
    }

    /** Runs the main looper until the condition holds (background work runs for real), at most 10 s. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Each pass idles the main looper for 10 ms, then sleeps 20 ms so background threads can
        // progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T v = value.get();
            // A result counts once it is non-null and not FALSE, so Boolean conditions must turn
            // TRUE and other suppliers must return an object.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static String toastAfter(Runnable action) throws InterruptedException {
        // Reset first so an earlier toast cannot satisfy the wait.
        ShadowToast.reset();
        action.run();
        return await(ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void recordsAnMp4FromTheFirstKeyFrameAndStopAnswersWithItsEntry() throws Exception {
        assertEquals(Unit.INSTANCE, dvr.startRecordingResult());
        assertEquals(DvrState.WaitingKeyFrame.INSTANCE, dvr.getDvrState().getValue());
        dvr.onAccessUnit(unit(false, 500_000, 100)); // dropped: no key frame yet
        dvr.onAccessUnit(unit(true, 1_000_000, 1000));
        dvr.onAccessUnit(unit(false, 3_600_000, 200));
        // Waiting for 1200 bytes proves both units after the key frame were written.
        DvrState.Recording rec = await(() -> dvr.getDvrState().getValue() instanceof DvrState.Recording
                && ((DvrState.Recording) dvr.getDvrState().getValue()).getBytesWritten() == 1200
                ? (DvrState.Recording) dvr.getDvrState().getValue() : null);
        // Counted from the key frame: (3,600,000 - 1,000,000) us = 2.6 s, reported as 2; the
        // dropped unit at 0.5 s is not included.
        assertEquals(2, rec.getDurationSec());
        assertEquals(appDir(Environment.DIRECTORY_MOVIES), rec.getCurrentFile().getParentFile());
        // A start while recording keeps the running recording.
        assertEquals(Unit.INSTANCE, dvr.startRecordingResult());
        assertTrue(dvr.getDvrState().getValue() instanceof DvrState.Recording);

        // A successful stop answers the saved MediaEntry.
        MediaEntry entry = (MediaEntry) dvr.stopRecordingResult();
        assertEquals(DvrState.Idle.INSTANCE, dvr.getDvrState().getValue());
        assertTrue(entry.isVideo());
        assertEquals(rec.getCurrentFile().getName(), entry.getName());
        assertTrue(entry.getName().endsWith(".mp4"));
        // Published to MediaStore: the app-specific file goes and the bytes are read back through the entry.
        assertTrue(entry.getUriString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
        assertFalse(rec.getCurrentFile().exists());
        byte[] bytes = published(entry);
        assertTrue(bytes.length > 0);
        // The entry's size matches the bytes read back from the content URI.
        assertEquals(bytes.length, entry.getSizeBytes());
    }

    private byte[] published(MediaEntry entry) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(entry.getUriString()))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void stopWithoutKeyFrameSavesNothingAndAWriterFailureIsReported() throws Exception {
        assertNull(dvr.stopRecordingResult()); // nothing running
        dvr.startRecordingResult();
        // A non-key unit leaves the recorder waiting.
        dvr.onAccessUnit(unit(false, 0, 100));
        // A key unit without codec config cannot open a file either.
        dvr.onAccessUnit(new AccessUnit(VideoCodecType.H264, new byte[50], 50, 0, 1, true, false, null, null, 0, 0));
        assertNull(dvr.stopRecordingResult());
        assertEquals(DvrState.Idle.INSTANCE, dvr.getDvrState().getValue());
        File dir = appDir(Environment.DIRECTORY_MOVIES);
        // No unit opened a file, so no folder was created.
        assertFalse(dir.exists());
        // The folder cannot be made (a file holds its name): the state says so and stop answers a kotlin failure.
        assertTrue(dir.getParentFile().isDirectory() && dir.createNewFile());
        dvr.startRecordingResult();
        dvr.onAccessUnit(unit(true, 0, 10));
        // The writer fails in the background, so the test polls for the Error state.
        await(() -> dvr.getDvrState().getValue() instanceof DvrState.Error);
        // A failed stop answers kotlin Result's boxed failure, and the state still returns to
        // Idle.
        assertTrue(dvr.stopRecordingResult() instanceof Result.Failure);
        assertEquals(DvrState.Idle.INSTANCE, dvr.getDvrState().getValue());
    }

    @Test
    public void menuStatusBarStartsAndStopsRecordingFedByTheVideoTap() throws Exception {
        AppStartTest.pointAtLoopback();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        OverlayScreen overlay = activity.overlayController;
        View statusBar = overlay.menuPanel.statusBar;
        // The first tap starts recording and shows the start toast.
        assertEquals(app.getString(R.string.toast_recording_start_success), toastAfter(statusBar::performClick));
        await(() -> overlay.menuPanel.statusText.getText().toString().equals(app.getString(R.string.dvr_status_waiting)));

        @SuppressWarnings("unchecked")
        Function1<AccessUnit, Unit> tap = (Function1<AccessUnit, Unit>) activity.appContainer.videoPipeline.rawAccessUnitTap;
        tap.invoke(unit(true, 0, 500));
        await(() -> overlay.menuPanel.statusText.getText().toString().equals(app.getString(R.string.dvr_status_recording)));
        File file = ((DvrState.Recording) dvr.getDvrState().getValue()).getCurrentFile();

        assertEquals(app.getString(R.string.toast_recording_saved_named, file.getName()), toastAfter(statusBar::performClick));
        await(() -> overlay.menuPanel.statusText.getText().toString().equals(app.getString(R.string.dvr_status_idle)));
        assertFalse(file.exists()); // published to MediaStore

        // Keys 130/131 start and stop without a toast; tapping while waiting stops with the generic message.
        activity.onKeyDown(130, null);
        assertEquals(DvrState.WaitingKeyFrame.INSTANCE, dvr.getDvrState().getValue());
        assertEquals(app.getString(R.string.toast_recording_saved_generic), toastAfter(statusBar::performClick));
        activity.onKeyDown(131, null);
        // A second stop while already Idle leaves the state Idle.
        activity.onKeyDown(131, null);
        assertEquals(DvrState.Idle.INSTANCE, dvr.getDvrState().getValue());
        // The snapshot key captures the frame; Robolectric's SurfaceView has no surface, so the failure toast.
        assertEquals(app.getString(R.string.capture_failed, "SurfaceView is not ready for PixelCopy"),
                toastAfter(() -> activity.onKeyDown(27, null)));
        // Closing the app stops a running recording.
        activity.onKeyDown(130, null);
        // Running the full pause, stop and destroy lifecycle is what stops the recording started
        // just above.
        controller.pause().stop().destroy();
        assertEquals(DvrState.Idle.INSTANCE, dvr.getDvrState().getValue());
    }

    @Test
    public void snapshotIsSavedAsJpegInPicturesSkyCam() throws Exception {
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        MediaEntry entry = dvr.saveSnapshot(frame);
        assertFalse(entry.isVideo());
        assertTrue(entry.getName().endsWith(".jpg"));
        assertTrue(entry.getUriString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        // No copy stays in the app-specific pictures folder.
        assertFalse(new File(appDir(Environment.DIRECTORY_PICTURES), entry.getName()).exists());
        byte[] bytes = published(entry);
        assertEquals(bytes.length, entry.getSizeBytes());
        // Published bytes start with FF D8, the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    /** MediaStore as the device has it: rows with RELATIVE_PATH, matched by the LIKE prefix. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static, so the test fills rows that the provider instance built by Robolectric then
         * reads.
         */
        static final List<Object[]> rows = new ArrayList<>(); // collection, relPath, name, size, dateAddedSec

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The first selection argument is a LIKE pattern; dropping % leaves the path prefix to
            // match.
            String prefix = args[0].replace("%", "");
            for (int i = 0; i < rows.size(); i++) {
                Object[] r = rows.get(i);
                // The row id is list index + 1, so the first row, dup.mp4, gets id 1.
                if (r[0].equals(uri) && ((String) r[1]).startsWith(prefix)) cursor.addRow(new Object[] {i + 1, r[2], r[3], r[4]});
            }
            return cursor;
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static File file(File dir, String name, long modifiedSec) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG names get a real 4 x 4 image; other files get 2048 zero bytes.
            if (name.endsWith(".png")) Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[2048]);
        }
        // setLastModified takes milliseconds, hence seconds times 1000.
        assertTrue(f.setLastModified(modifiedSec * 1000));
        return f;
    }

    /** Opens the media list from the menu and waits until it has loaded. */
    private DvrMediaScreen openMediaList() throws Exception {
        // Cleared because rows is static and outlives each test.
        FakeMediaStore.rows.clear();
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        long t = 1_700_000_000L;
        FakeMediaStore.rows.add(new Object[] {MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/SkyCam/", "dup.mp4", 4096L, t + 3});
        FakeMediaStore.rows.add(new Object[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/SkyCam/", "shot.jpg", 512L, t + 1});
        // Outside the Movies/SkyCam/ prefix, so the query leaves it out despite being the newest.
        FakeMediaStore.rows.add(new Object[] {MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Other/", "other.mp4", 1L, t + 9});
        // The same dup.mp4 also exists in the public folder, to show that the MediaStore row wins.
        file(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SkyCam"), "dup.mp4", t + 3);
        file(appDir(Environment.DIRECTORY_MOVIES), "old.mp4", t);
        file(appDir(Environment.DIRECTORY_PICTURES), "new.png", t + 5);
        // Not a video or picture, so it is not listed.
        file(appDir(Environment.DIRECTORY_PICTURES), "notes.txt", t + 7);

        AppStartTest.pointAtLoopback();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DvrMediaScreen screen = activity.overlayController.mediaListPanel;
        // The 4 entries are new.png, dup.mp4, shot.jpg and old.mp4.
        assertEquals(app.getString(R.string.dvr_files_count, 4), showMediaList(screen));
        return screen;
    }

    /** Taps the menu's media button and answers the count line once the list has loaded. */
    private String showMediaList(DvrMediaScreen screen) throws Exception {
        ((MainActivity) screen.activity).overlayController.menuPanel.findViewById(R.id.recordingButton).performClick();
        assertTrue(screen.dialog.isShowing());
        String loading = app.getString(R.string.dvr_media_list_loading);
        // Polls until the count line leaves the loading text, then returns it.
        return await(() -> screen.countText.getText().toString().equals(loading) ? null : screen.countText.getText().toString());
    }

    private static List<String> names(DvrMediaScreen screen) {
        List<String> names = new ArrayList<>();
        for (Object e : screen.entries) names.add(((MediaEntry) e).getName());
        return names;
    }

    @Test
    public void mediaListHoldsBothKindsOnceEachNewestFirst() throws Exception {
        DvrMediaScreen screen = openMediaList();
        // Sorted by time: new.png t+5, dup.mp4 t+3, shot.jpg t+1, old.mp4 t.
        assertEquals(List.of("new.png", "dup.mp4", "shot.jpg", "old.mp4"), names(screen));
        MediaEntry dup = (MediaEntry) screen.entries.get(1);
        // The MediaStore row wins over the same file found in the folder.
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1).toString(), dup.getUriString());
        assertTrue(dup.isVideo());
        assertFalse(((MediaEntry) screen.entries.get(0)).isVideo());
        assertEquals(View.GONE, screen.hintText.getVisibility());
        ListView list = screen.dialog.findViewById(R.id.mediaListView);
        assertEquals(4, list.getAdapter().getCount());

        // Refresh finds a new file; Close drops the dialog; with nothing saved the hint shows.
        file(appDir(Environment.DIRECTORY_MOVIES), "newer.mp4", 1_800_000_000L);
        screen.refreshButton.performClick();
        await(() -> screen.entries.size() == 5 && screen.countText.getText().toString().equals(app.getString(R.string.dvr_files_count, 5)));
        assertEquals("newer.mp4", names(screen).get(0));
        android.app.Dialog dialog = screen.dialog;
        screen.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The screen drops its views once its dialog closes.
        assertNull(screen.countText);
        FakeMediaStore.rows.clear();
        for (String type : new String[] {Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES}) {
            for (File f : appDir(type).listFiles()) assertTrue(f.delete());
        }
        // Also removes the public-folder copy so nothing is listed.
        assertTrue(new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SkyCam"), "dup.mp4").delete());
        assertEquals(app.getString(R.string.dvr_files_count, 0), showMediaList(screen));
        assertEquals(View.VISIBLE, screen.hintText.getVisibility());
    }

    private static void click(DvrMediaScreen screen, int position, int viewId) {
        ListView list = screen.dialog.findViewById(R.id.mediaListView);
        // Builds the item view for that position and clicks its child with viewId.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs the app
    public void openShareAndDeleteEntriesOfTheList() throws Exception {
        DvrMediaScreen screen = openMediaList();
        MediaEntry dup = (MediaEntry) screen.entries.get(1);
        // Open: content URIs go to a viewer app with a read grant.
        click(screen, 1, R.id.media_open);
        // The started intent is taken from the activity's shadow without launching anything.
        Intent view = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(dup.getUriString()), view.getData());
        assertEquals("video/mp4", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A picture file opens in the app; a video file has no viewer.
        click(screen, 0, R.id.media_open);
        // Entry 0 is new.png, a picture file, shown in an in-app AlertDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String old = ((MediaEntry) screen.entries.get(3)).getUriString();
        // Entry 3 is old.mp4, a plain file video with no viewer.
        assertEquals(app.getString(R.string.error_unknown_uri, old), toastAfter(() -> click(screen, 3, R.id.media_open)));

        // Share: content URIs through the chooser; files cannot be shared.
        click(screen, 1, R.id.media_share);
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(dup.getUriString()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.error_missing_file, "old.mp4"), toastAfter(() -> click(screen, 3, R.id.media_share)));

        // Delete asks first; confirmed, the file goes and the list reloads.
        File oldFile = new File(appDir(Environment.DIRECTORY_MOVIES), "old.mp4");
        click(screen, 3, R.id.media_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(oldFile.exists());
        assertEquals(app.getString(R.string.dvr_deleted_named, "old.mp4"),
                toastAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertFalse(oldFile.exists());
        // The list reloads without old.mp4, leaving 3 entries.
        await(() -> screen.entries.size() == 3);
        // Deleting an entry whose file is already gone fails.
        assertTrue(new File(appDir(Environment.DIRECTORY_PICTURES), "new.png").delete());
        click(screen, 0, R.id.media_delete);
        AlertDialog confirm2 = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dvr_delete_failed),
                toastAfter(() -> confirm2.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
    }
}
