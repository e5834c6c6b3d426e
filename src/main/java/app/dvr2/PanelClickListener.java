/*
 * Handles the web panel's buttons by action code: codes 0 and 1 close the panel, 2 and 3 reload
 * it, and any other code opens a dialog for editing the panel's address, whose OK button hands the
 * entered text to DialogClickListener with code 0.
 */
package app.dvr2;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public final class PanelClickListener implements View.OnClickListener {

	/**
	 * Set by whoever wires each button; every value above 3 means the address dialog.
	 */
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
				owner.hide();
				return;
			case 1:
				owner.hide();
				return;
			case 2:
				owner.reload();
				return;
			case 3:
				owner.reload();
				return;
			default:
				AppCompatActivity hostActivity = owner.activity;
				EditText editText = new EditText(hostActivity);
				editText.setHint(owner.context.getString(R.string.gs_addr_hint));
				// A text field for a URI. The cursor goes
				// after the current pendingUrl so the user can append to it.
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				editText.setText(owner.pendingUrl);
				editText.setSelection(editText.getText().length());
				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
				String title = owner.context.getString(R.string.gs_addr_title);
				builder.setTitle(title);
				builder.setMessage(owner.context.getString(R.string.gs_addr_message));
				builder.setView(editText);
				String okText = owner.context.getString(R.string.common_ok);
				// The same EditText is passed so the listener reads what was typed when OK is
				// pressed; Cancel has no listener and only closes the dialog.
				DialogInterface.OnClickListener saveListener = new DialogClickListener(editText, 0, owner);
				builder.setPositiveButton(okText, saveListener);
				builder.setNegativeButton(owner.context.getString(R.string.cancel), null);
				builder.create().show();
				return;
		}
	}
}
