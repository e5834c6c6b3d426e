package com.selrovex.gcs.core.contract;

import android.graphics.Bitmap;

import kotlinx.coroutines.flow.StateFlow;

import kotlin.coroutines.Continuation;

/**
 * listMedia and deleteMedia follow the suspend convention. They return the result or the
 * coroutine-suspended marker.
 */
public interface DvrController {
    StateFlow<DvrState> getDvrState();

    void onAccessUnit(AccessUnit au);

    Object startRecordingResult();

    Object stopRecordingResult();

    Object listMedia(Continuation<? super java.util.List<MediaEntry>> continuation);

    Object deleteMedia(MediaEntry entry, Continuation<? super Boolean> continuation);

    /** Saves a captured frame as a JPEG in Pictures/SkyCam; blocking, call off the main thread. */
    MediaEntry saveSnapshot(Bitmap bitmap);
}
