/*
 * Holds the state of the DVR media library: the host activity, the controller, a coroutine scope,
 * the loaded entries and the views of the dialog now shown. The listener and adapter classes in
 * this package read and write these public fields directly. The dismiss listener sets the
 * dialog-related fields to null when the dialog closes.
 */
package app.dvr2;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrovex.gcs.core.contract.DvrController;

import java.io.File;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class DvrMediaScreen {

    public final AppCompatActivity activity;

    public final DvrController dvrController;

    public List entries;

    public final CoroutineScope scope;

    /** Открытый диалог медиатеки; `null`, пока он не показан. */
    public Dialog dialog;

    public TextView hintText;

    public Context context;

    public MediaEntryAdapter adapter;

    public TextView countText;

    public TextView refreshButton;

    public TextView closeButton;

    public DvrMediaScreen(AppCompatActivity activity, DvrController dvrController, CoroutineScope scope) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(dvrController, "dvrController");

        this.activity = activity;
        this.dvrController = dvrController;
        this.scope = scope;
        // The list starts empty, so the adapter reports zero rows until a list is loaded.
        this.entries = EmptyList.INSTANCE;
        this.context = activity;
    }

    /* Строка записи в Uri: адрес со схемой разбирается как есть, иначе считается путём к файлу;
     * пустая строка даёт `null`. */
    public static Uri parseUri(String uriString) {
        if(uriString == null || StringsKt.isBlank(uriString)){
            return null;
        }
        if(StringsKt.contains(uriString, "://", false)){
            return Uri.parse(uriString);
        }
        File file = new File(uriString);
        return Uri.fromFile(file);
    }
}
