/*
 * Click handler for the media screen's two dialog buttons, which share this one class and are told
 * apart by the action code. Code 0 hands the screen to the refresh launcher, and any other code
 * closes the screen's dialog.
 */
package app.dvr2;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class DvrActionClickListener implements View.OnClickListener {

    /** Действие кнопки: 0 — обновить список записей, иначе — закрыть диалог. */
    public final int action;

    public final DvrMediaScreen owner;

    public DvrActionClickListener(DvrMediaScreen owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (action){
            case 0:
                DvrMediaScreen owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");

                LaunchersKt.launchRefreshMediaList(owner);
                return;
            default:
                DvrMediaScreen screen = this.owner;
                Intrinsics.checkNotNullParameter(screen, "this$0");

                Dialog dialog = screen.dialog;
                if(dialog != null){
                    dialog.dismiss();
                }
                // The field is cleared after dismiss, so a second click or a later check finds no
                // dialog. A null dialog is skipped, so closing twice does no harm.
                screen.dialog = null;
                return;
        }
    }
}
