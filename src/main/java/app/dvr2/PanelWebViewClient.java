/*
 * Follows page loads in the web panel: a finished load hides the progress bar, and a failed
 * main-frame load also hides it, records the error description, writes the localized error message
 * with the panel's base URL into the error text and shows the error view.
 */
package app.dvr2;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kotlin.text.StringsKt;

public final class PanelWebViewClient extends WebViewClient {

	public final WebViewPanel panel;

	public PanelWebViewClient(WebViewPanel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public final void onPageFinished(WebView webView, String url) {
		View progress = panel.progressBar;
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
		// Errors for subresources such as images or scripts are ignored, so only a failed page
		// itself brings up the error view.
		if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
			View progress = panel.progressBar;
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			String error = null;
			if (webResourceError != null) {
				CharSequence description = webResourceError.getDescription();
				if (description != null) {
					String text = description.toString();
					// A missing or blank description is stored as null rather than as text.
					if (text != null && !StringsKt.isBlank(text)) {
						error = text;
					}
				}
			}
			panel.lastError = error;
			TextView errorText = panel.errorText;
			if (errorText != null) {
				Context context = panel.context;
				String baseUrl = panel.buildBaseUrl();
				// Read back from lastError, so a null description falls back to the generic
				// unknown-error string.
				String reason = panel.lastError;
				if (reason == null) {
					reason = panel.context.getString(R.string.web_error_unknown);
				}
				errorText.setText(context.getString(R.string.web_error, baseUrl, reason));
			}
			View errorView = panel.errorView;
			if (errorView != null) {
				errorView.setVisibility(View.VISIBLE);
			}
		}
	}
}
