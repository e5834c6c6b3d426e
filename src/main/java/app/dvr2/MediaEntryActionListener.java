/*
 * Click handler for the three buttons of one media row, created by the adapter with the row's
 * entry and an action code. Opening tries an external viewer for content URIs and falls back to an
 * in-app image dialog for local picture files. Sharing sends content URIs through the system
 * chooser, and deleting asks for confirmation and passes the work to a DialogClickListener. A
 * launch that throws is caught and turned into a failure value, so each case it reaches ends in a
 * toast or a dialog, not an exception.
 */
package app.dvr2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.compat.CompatHelper;

import com.selrovex.gcs.core.contract.MediaEntry;

import java.io.File;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MediaEntryActionListener implements View.OnClickListener {

    /** Действие кнопки: 0 — открыть, 1 — поделиться, иначе — удалить. */
    public final int action;

    public final DvrMediaScreen owner;

    /** Запись, к которой относится кнопка. */
    public final MediaEntry entry;

    public MediaEntryActionListener(DvrMediaScreen owner, MediaEntry entry, int action) {
        this.action = action;
        this.owner = owner;
        this.entry = entry;
    }

    /* Кнопки строки записи (Открыть/Поделиться/Удалить) для [entry]. */
    @Override
    public final void onClick(View v) {
        // The adapter passes 2 for the delete button, which lands in the default branch.
        switch (action){
            case 0: {
                /* Открыть: `content://`-URI отдаётся внешнему приложению; если это не удалось или
                 * URI другой, картинка из файла показывается в диалоге, иначе — тост об ошибке. */
                DvrMediaScreen owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");

                MediaEntry entry = this.entry;
                Intrinsics.checkNotNullParameter(entry, "$entry");

                Uri uri = DvrMediaScreen.parseUri(entry.getUriString());
                // Only two MIME types are used: every video is sent as video/mp4 whatever its
                // container, and every other entry as a generic image type.
                String mime = entry.isVideo() ? "video/mp4" : "image/*";
                Context context = owner.activity;
                // Only content-scheme URIs go to an external app; file paths and other schemes go
                // straight to the local fallback.
                if(uri != null && Intrinsics.areEqual(uri.getScheme(), "content")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mime);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Object result;
                    try {
                        context.startActivity(intent);
                        result = Unit.INSTANCE;
                    } catch (Throwable t) {
                        // A throw from startActivity, for example when no installed app handles
                        // the type, is kept as a value instead of leaving the click handler.
                        result = CompatHelper.toFailure(t);
                    }
                    // A successful launch ends here; only a stored Result.Failure falls through to
                    // the local image fallback.
                    if(!(result instanceof Result.Failure)){
                        return;
                    }
                }
                // Videos never get the in-app viewer, so a video that could not be launched goes
                // directly to the unknown-URI toast.
                if(!entry.isVideo()){
                    File file = null;
                    String uriString = entry.getUriString();
                    if(StringsKt.startsWith(uriString, "file://", false)){
                        Uri fileUri = Uri.parse(uriString);
                        String path = fileUri.getPath();
                        file = path != null ? new File(path) : null;
                    }
                    if(file == null) {
                        if (!StringsKt.contains(uriString, "://", false)) {
                            file = new File(uriString);
                        }
                    }
                    // A missing file, like one that could not be resolved, ends in the unknown-URI
                    // toast below.
                    if(file != null && file.exists()){
                        String name = entry.getName();
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // decodeFile returns null when the data cannot be decoded as an image;
                        // that case gets its own toast naming the file instead of an empty viewer.
                        if(bitmap == null){
                            Toast.makeText(context, owner.context.getString(R.string.media_unreadable_file, file.getName()), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ImageView imageView = new ImageView(context);
                        imageView.setImageBitmap(bitmap);
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setBackgroundColor(-16052976);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(name);
                        builder.setView(imageView);
                        // A null listener on the button just closes the dialog.
                        builder.setPositiveButton(owner.context.getString(R.string.close), null);
                        builder.create().show();
                        return;
                    }
                }
                Toast.makeText(context, owner.context.getString(R.string.error_unknown_uri, entry.getUriString()), Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                /* Поделиться: `content://`-URI отправляется через системный выбор приложения
                 * с правом на чтение. */
                DvrMediaScreen owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");

                MediaEntry entry = this.entry;
                Intrinsics.checkNotNullParameter(entry, "$entry");

                Uri uri = DvrMediaScreen.parseUri(entry.getUriString());
                String mime = entry.isVideo() ? "video/mp4" : "image/*";
                Context context = owner.activity;
                // Sharing, unlike opening, has no file fallback: any entry whose URI is not
                // content-scheme, including an existing local file, gets the missing-file toast.
                if(uri != null && Intrinsics.areEqual(uri.getScheme(), "content")){
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType(mime);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Object result;
                    try {
                        Intent chooser = Intent.createChooser(sendIntent, owner.context.getString(R.string.share_chooser_title, entry.getName()));
                        context.startActivity(chooser);
                        result = Unit.INSTANCE;
                    } catch (Throwable t) {
                        result = CompatHelper.toFailure(t);
                    }
                    Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if(error != null){
                        String message = error.getMessage();
                        // An exception with no message is shown with an empty string, so the
                        // formatted text never contains null.
                        if (message == null) {
                            message = "";
                        }
                        Toast.makeText(context, owner.context.getString(R.string.error_share_failed, message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                }
                Toast.makeText(context, owner.context.getString(R.string.error_missing_file, entry.getName()), Toast.LENGTH_SHORT).show();
                return;
            }
            default:
                DvrMediaScreen owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");

                MediaEntry entry = this.entry;
                Intrinsics.checkNotNullParameter(entry, "$entry");

                AlertDialog.Builder dialog = new AlertDialog.Builder(owner.activity);

                dialog.setTitle(owner.context.getString(R.string.delete_entry_title));
                dialog.setMessage(owner.context.getString(R.string.delete_entry_message, entry.getName()));

                String deleteText = owner.context.getString(R.string.action_delete);
                // Deletion happens only in this positive-button listener, built with code 1 and
                // the entry. The negative button has no listener, so cancelling just closes the
                // dialog.
                DialogClickListener deleteListener = new DialogClickListener(owner, 1, entry);
                dialog.setPositiveButton(deleteText, deleteListener);
                dialog.setNegativeButton(owner.context.getString(R.string.cancel), null);
                dialog.create().show();
                return;
        }
    }
}
