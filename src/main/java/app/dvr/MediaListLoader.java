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
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Collects recorded videos and pictures from MediaStore and from the SkyCam folders, and returns
 * them newest first.
 */
public final class MediaListLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DvrRecorder this$0;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new MediaListLoader(this.this$0, continuation);
    }

    public MediaListLoader(DvrRecorder dvrRecorder, Continuation continuation) {
        super(2, continuation);
        this.this$0 = dvrRecorder;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((MediaListLoader) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object obj2 = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(obj);
        DvrRecorder recorder = this.this$0;
        Context context = recorder.appContext;
        if (context == null) {
            // Without an app context nothing can be queried.
            return EmptyList.INSTANCE;
        }
        // Every source adds into this one map, so entries sharing a key end up as a single item in
        // the result.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        // On API 29+ the MediaStore entries are collected first, then the plain directories
        if (Build.VERSION.SDK_INT >= 29) {
            Uri EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // The boolean is true for the Movies passes and false for the Pictures passes, in both
            // the query and the scan calls.
            DvrRecorder.queryMediaStore(this.this$0, context, EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES + "/SkyCam", true, linkedHashMap);
            Uri EXTERNAL_CONTENT_URI2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            DvrRecorder.queryMediaStore(this.this$0, context, EXTERNAL_CONTENT_URI2, Environment.DIRECTORY_PICTURES + "/SkyCam", false, linkedHashMap);
        }
        // Candidates are the public SkyCam folder and the app-specific one. A null candidate is
        // dropped before scanning.
        File[] fileArr = new File[2];
        Object moviesDir;
        try {
            moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SkyCam");
        } catch (Throwable th) {
            // A thrown lookup for the public folder becomes null instead of aborting the whole
            // load.
            moviesDir = kotlin.ResultKt.createFailure(th);
        }
        fileArr[0] = (File) (moviesDir instanceof Result.Failure ? null : moviesDir);
        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir returns null when external storage is unavailable.
        fileArr[1] = externalFilesDir == null ? null : new File(externalFilesDir, "SkyCam");
        DvrRecorder.scanDirectories(recorder, ArraysKt.filterNotNull(fileArr), true, linkedHashMap);
        File[] fileArr2 = new File[2];
        Object picturesDir;
        try {
            picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SkyCam");
        } catch (Throwable th2) {
            picturesDir = kotlin.ResultKt.createFailure(th2);
        }
        fileArr2[0] = (File) (picturesDir instanceof Result.Failure ? null : picturesDir);
        File externalFilesDir2 = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        fileArr2[1] = externalFilesDir2 == null ? null : new File(externalFilesDir2, "SkyCam");
        DvrRecorder.scanDirectories(recorder, ArraysKt.filterNotNull(fileArr2), false, linkedHashMap);
        Collection values = linkedHashMap.values();
        // The map's insertion order is discarded; the comparator decides the final order.
        return CollectionsKt.sortedWith(values, new MediaEntryComparator(0));
    }
}
