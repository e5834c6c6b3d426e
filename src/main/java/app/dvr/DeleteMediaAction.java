/*
 * Deletes one recorded media entry off the caller's thread as a coroutine body and yields a
 * Boolean: true when something was removed, false otherwise. The entry's URI string picks how it
 * is deleted: through the content resolver, by file URI path, or as a plain path.
 */
package app.dvr;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selrovex.gcs.core.contract.MediaEntry;

import java.io.File;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class DeleteMediaAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MediaEntry entry;
    public final DvrRecorder recorder;

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each run gets a fresh instance carrying the same entry and recorder, so one stored
        // lambda can be started more than once.
        return new DeleteMediaAction(this.entry, this.recorder, continuation);
    }

    public DeleteMediaAction(MediaEntry entry, DvrRecorder recorder, Continuation continuation) {
        super(2, continuation);
        this.entry = entry;
        this.recorder = recorder;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DeleteMediaAction) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        try {
            String uriString = this.entry.getUriString();
            if (StringsKt.startsWith(uriString, "content://", false)) {
                Context context = this.recorder.appContext;
                // Without a context there is no resolver to ask, so false is returned. Otherwise
                // success means at least one row was deleted.
                return context == null ? Boolean.FALSE : Boolean.valueOf(context.getContentResolver().delete(Uri.parse(uriString), null, null) > 0);
            } else if (StringsKt.startsWith(uriString, "file://", false)) {
                String path = Uri.parse(uriString).getPath();
                // A file URI with no path part counts as a failed delete instead of being passed
                // to File.
                return path == null ? Boolean.FALSE : Boolean.valueOf(new File(path).delete());
            } else {
                // Anything without a known scheme is treated as a filesystem path as it stands.
                return Boolean.valueOf(new File(uriString).delete());
            }
        } catch (Throwable t) {
            Log.w("SkyCamDvr", "deleteMedia failed for " + this.entry.getUriString(), t);
            return Boolean.FALSE;
        }
    }
}
