package com.selrovex.gcs.core.contract;

import app.flow.StateSource;

import kotlin.coroutines.Continuation;

/**
 * listMedia and deleteMedia follow the suspend convention. They return the result or the
 * coroutine-suspended marker.
 */
public interface DvrController {
    StateSource getDvrState();

    void onAccessUnit(AccessUnit au);

    Object startRecording_d1pmJ48();

    Object stopRecording_d1pmJ48();

    Object listMedia(Continuation continuation);

    Object deleteMedia(MediaEntry entry, Continuation continuation);
}
