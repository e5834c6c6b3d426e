/*
 * Builds the newest-first list of recorded videos and pictures as a coroutine body. It fills one
 * insertion-ordered map from MediaStore queries on API 29+ and then from up to two folders per
 * media type: the shared public folder and the app-specific external folder, each with a SkyCam
 * subfolder. The recorder's helpers write into the same map, so later sources share it with
 * earlier ones, and the merged values are sorted by creation time at the end.
 */
package app.dvr;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class MediaListLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DvrRecorder recorder;

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new MediaListLoader(this.recorder, continuation);
    }

    public MediaListLoader(DvrRecorder recorder, Continuation continuation) {
        super(2, continuation);
        this.recorder = recorder;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((MediaListLoader) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        Context context = recorder.appContext;
        // With no context neither MediaStore nor the app folders can be reached, so an empty list
        // is returned.
        if (context == null) {
            return EmptyList.INSTANCE;
        }
        // Shared by every query and scan below; an insertion-ordered map keeps the first-seen
        // order before the final sort.
        LinkedHashMap entriesByName = new LinkedHashMap();
        // On API 29+ the MediaStore entries are collected first, then the plain directories
        if (Build.VERSION.SDK_INT >= 29) {
            Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            DvrRecorder.queryMediaStore(this.recorder, context, videosUri, Environment.DIRECTORY_MOVIES + "/SkyCam", true, entriesByName);
            Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            DvrRecorder.queryMediaStore(this.recorder, context, imagesUri, Environment.DIRECTORY_PICTURES + "/SkyCam", false, entriesByName);
        }
        File[] movieDirs = new File[2];
        Object moviesDir;
        // A failure building the shared Movies path is caught and turned into a null slot, so the
        // app-specific folder is still scanned.
        try {
            moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SkyCam");
        } catch (Throwable t) {
            moviesDir = kotlin.ResultKt.createFailure(t);
        }
        movieDirs[0] = (File) (moviesDir instanceof Result.Failure ? null : moviesDir);
        File appMoviesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir can return null when external storage is unavailable; the slot then
        // stays null.
        movieDirs[1] = appMoviesDir == null ? null : new File(appMoviesDir, "SkyCam");
        // filterNotNull drops missing folders, so zero, one or two are scanned. The true flag
        // marks this as the video pass, matching the MediaStore video query above.
        DvrRecorder.scanDirectories(recorder, ArraysKt.filterNotNull(movieDirs), true, entriesByName);
        File[] pictureDirs = new File[2];
        Object picturesDir;
        try {
            picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SkyCam");
        } catch (Throwable t) {
            picturesDir = kotlin.ResultKt.createFailure(t);
        }
        // Same fallback as for Movies: a failed lookup leaves slot 0 null rather than aborting the
        // load.
        pictureDirs[0] = (File) (picturesDir instanceof Result.Failure ? null : picturesDir);
        File appPicturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        pictureDirs[1] = appPicturesDir == null ? null : new File(appPicturesDir, "SkyCam");
        // The false flag marks the picture pass.
        DvrRecorder.scanDirectories(recorder, ArraysKt.filterNotNull(pictureDirs), false, entriesByName);
        Collection values = entriesByName.values();
        // Mode 0 puts the largest creation time first.
        return CollectionsKt.sortedWith(values, new MediaEntryComparator(0));
    }
}
