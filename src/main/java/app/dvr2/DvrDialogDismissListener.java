/*
 * Dismiss listener that drops the media screen's references to the closed dialog, its list adapter
 * and its text views, so none of them is reused after the dialog is gone. The activity, the
 * context and the loaded entries stay on the screen object.
 */
package app.dvr2;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class DvrDialogDismissListener implements DialogInterface.OnDismissListener {

    public final DvrMediaScreen owner;

    public DvrDialogDismissListener(DvrMediaScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        DvrMediaScreen owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");

        owner.dialog = null;
        owner.adapter = null;
        owner.countText = null;
        owner.hintText = null;
        owner.refreshButton = null;
        owner.closeButton = null;
    }
}
