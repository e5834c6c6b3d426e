/*
 * Resolves the folder recordings are written to, on demand. Below API 29 it tries the shared
 * Movies/SkyCam folder, creating it if needed and keeping it only if writable. Otherwise it falls
 * back to SkyCam under the app's external Movies folder, or under the cache folder when external
 * storage is missing.
 */
package app.dvr;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import kotlin.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Kind 0 resolves the recording folder. Any other kind gives null.
 */
public final class StorageDirProvider extends Lambda implements Function0 {
    public final int kind;
    public final Context context;

    public StorageDirProvider(Context context, int kind) {
        super(0);
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Context ctx = this.context;
                // Prefer the application context so the provider keeps no reference to a
                // shorter-lived context; use the given one if that is null.
                Context applicationContext = ctx.getApplicationContext();
                if (applicationContext != null) {
                    ctx = applicationContext;
                }
                File file;
                if (Build.VERSION.SDK_INT < 29) {
                    // Before scoped storage the shared Movies folder is used when it is writable
                    Object result;
                    try {
                        result = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SkyCam");
                    } catch (Throwable th) {
                        result = kotlin.ResultKt.createFailure(th);
                    }
                    // A thrown lookup becomes null here and drops through to the app-specific
                    // fallback.
                    file = (File) (result instanceof Result.Failure ? null : result);
                    // The folder must exist or be created, and also be writable; failing any check
                    // falls through to the fallback.
                    if (file != null && (file.exists() || file.mkdirs()) && file.canWrite()) {
                        return file;
                    }
                }
                // The fallback folders are returned without being created or checked for write
                // access.
                File externalFilesDir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                if (externalFilesDir != null) {
                    file = new File(externalFilesDir, "SkyCam");
                } else {
                    file = new File(ctx.getCacheDir(), "SkyCam");
                }
                return file;
            }
            default:
                return null;
        }
    }
}
