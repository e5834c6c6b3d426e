/*
 * Runs a dialog button's action picked by a code: code 0 saves the trimmed text of an EditText as
 * the web panel's address, reports it through onAddressSet and confirms it with a toast, and any
 * other code deletes a media entry and refreshes the media screen.
 */
package app.dvr2;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import kotlin.text.StringsKt;

import com.selrovex.gcs.core.contract.MediaEntry;

public final class DialogClickListener implements DialogInterface.OnClickListener {

	/**
	 * Each code casts first and second to its own types, so the pair passed in must match the
	 * code.
	 */
	public final int action;
	public final Object first;
	public final Object second;

	public DialogClickListener(Object first, int action, Object second) {
		super();
		this.action = action;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		switch (action) {
			case 0:
				EditText editText = (EditText) first;
				WebViewPanel panel = (WebViewPanel) second;
				String value = StringsKt.trim(editText.getText().toString()).toString();
				panel.pendingUrl = value;
				// Blank input is reported to the callback as null.
				String stored = value.length() == 0 ? null : value;
				panel.onAddressSet.invoke(stored);
				String message;
				if (value.length() == 0) {
					message = panel.context.getString(R.string.gs_addr_cleared);
				} else {
					message = panel.context.getString(R.string.gs_addr_set, value);
				}
				Toast.makeText(panel.activity, message, Toast.LENGTH_SHORT).show();
				return;
			default:
				DvrMediaScreen screen = (DvrMediaScreen) first;
				MediaEntry entry = (MediaEntry) second;
				LaunchersKt.launchDeleteMediaAndRefresh(screen, entry);
				return;
		}
	}
}
