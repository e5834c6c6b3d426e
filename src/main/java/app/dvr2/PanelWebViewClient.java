package app.dvr2;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kotlin.text.StringsKt;

/**
 * Hides the progress view when loading ends and shows the error view only for failures of the page
 * itself.
 */
public final class PanelWebViewClient extends WebViewClient {

	public final WebViewPanel panel;

	public PanelWebViewClient(WebViewPanel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public final void onPageFinished(WebView webView, String str) {
		View view = panel.progressBar;
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
		// A null request or a failing sub-resource such as an image is ignored, so only the main
		// frame can show the error view.
		if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
			View view = panel.progressBar;
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			String error = null;
			if (webResourceError != null) {
				CharSequence description = webResourceError.getDescription();
				if (description != null) {
					String text = description.toString();
					if (text != null && !StringsKt.isBlank(text)) {
						error = text;
					}
				}
			}
			// lastError is kept so rebindContext can rebuild the same message in another language.
			// Null means no usable description and shows the generic reason.
			panel.lastError = error;
			TextView textView = panel.errorText;
			if (textView != null) {
				Context context = panel.context;
				String buildBaseUrl = panel.buildBaseUrl();
				String str = panel.lastError;
				if (str == null) {
					str = panel.context.getString(R.string.web_error_unknown);
				}
				textView.setText(context.getString(R.string.web_error, buildBaseUrl, str));
			}
			View view2 = panel.errorView;
			if (view2 != null) {
				view2.setVisibility(View.VISIBLE);
			}
		}
	}
}
