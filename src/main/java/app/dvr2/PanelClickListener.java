package app.dvr2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * One listener class serves several panel views, and action picks the behaviour: 0 and 1 hide, 2
 * and 3 reload, and any other value opens the URL editor.
 */
public final class PanelClickListener implements View.OnClickListener {

	public final int action;
	public final WebViewPanel owner;

	public PanelClickListener(WebViewPanel owner, int action) {
		super();
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0:
				WebViewPanel panel = (WebViewPanel) owner;
				panel.hide();
				return;
			case 1:
				WebViewPanel panel2 = (WebViewPanel) owner;
				panel2.hide();
				return;
			case 2:
				WebViewPanel panel3 = (WebViewPanel) owner;
				panel3.reload();
				return;
			case 3:
				WebViewPanel panel4 = (WebViewPanel) owner;
				panel4.reload();
				return;
			default:
				WebViewPanel panel5 = (WebViewPanel) owner;
				AppCompatActivity hostActivity = panel5.activity;
				EditText editText = new EditText(hostActivity);
				editText.setHint(panel5.context.getString(R.string.gs_addr_hint));
				// 17 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_URI. The cursor goes
				// after the current pendingUrl so the user can append to it.
				editText.setInputType(17);
				editText.setText(panel5.pendingUrl);
				editText.setSelection(editText.getText().length());
				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
				String string = panel5.context.getString(R.string.gs_addr_title);
				builder.setTitle(string);
				builder.setMessage(panel5.context.getString(R.string.gs_addr_message));
				builder.setView(editText);
				String string2 = panel5.context.getString(R.string.common_ok);
				// Action 0 of DialogClickListener stores the entered URL on confirm.
				DialogInterface.OnClickListener onClickListener = new DialogClickListener(editText, 0, panel5);
				builder.setPositiveButton(string2, onClickListener);
				builder.setNegativeButton(panel5.context.getString(R.string.cancel), null);
				builder.create().show();
				return;
		}
	}
}
