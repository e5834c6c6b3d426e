/*
 * Manages a slide-in panel on the right that shows the ground station's web interface in a
 * WebView. The view fields start null, and every method checks the ones it uses before touching
 * them. resetState puts the views in their closed state and fitWidth sizes the panel. hide slides
 * the panel out and reports the change through onOpenChanged, and reload loads the base address
 * built from the endpoint. The panel also holds the pending file-upload callback that the chrome
 * client stores, which cancelFileChooser answers with null.
 */
package app.dvr2;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import app.panel.PanelEndAction;

import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/*
 * Выезжающая справа панель с WebView, в которой открывается web-интерфейс наземной станции
 * по адресу из [ResolvedGsEndpoint].
 */
public final class WebViewPanel {

    /**
     * hide sets this to false before its animation starts, so a repeated hide call returns early
     * instead of animating again.
     */
    public boolean visible = false;

    public String pendingUrl;

    public final FrameLayout hostContainer;

    public ProgressBar progressBar;

    public String loadedUrl;

    /** callback, ожидающий результат активного `input type="file"`; `null`, если пикер сейчас не открыт. */
    public ValueCallback filePathCallback;

    public final Function1<String, Unit> onAddressSet;

    public final Function1<Boolean, Unit> onOpenChanged;

    public WebViewPanel(AppCompatActivity activity, FrameLayout hostContainer,
                        Function1<String, Unit> onAddressSet, Function1<Boolean, Unit> onOpenChanged) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(hostContainer, "hostContainer");
        this.activity = activity;
        this.hostContainer = hostContainer;
        this.onAddressSet = onAddressSet;
        this.onOpenChanged = onOpenChanged;
        this.context = activity;
        // The panel starts from a fresh endpoint object, so buildBaseUrl uses whatever host and
        // port a default ResolvedGsEndpoint holds until endpoint is replaced.
        this.endpoint = new ResolvedGsEndpoint();
        this.pendingUrl = "";
        // The address dialog starts from the stored GS address setting (NetworkGsMonitor's).
        this.pendingUrl = activity.getSharedPreferences("argus_ui_prefs", Context.MODE_PRIVATE).getString("gs_manual_host", "");
    }

    public Context context;

    public final AppCompatActivity activity;

    public View overlayView;
    public View backdropView;
    public LinearLayout panelView;
    public TextView installButton;
    public TextView refreshButton;
    public TextView titleText;
    public WebView webView;

    public View loadingView;
    public TextView errorText;
    public TextView fileButton;
    public TextView versionText;
    public TextView closeButton;
    public TextView cancelButton;
    public View errorView;
    /** Description of the last main-frame load error; null shows the generic reason. */
    public String lastError;
    public boolean pageLoaded;
    public Uri selectedFile;

    /** Лаунчер системного выбора файла; `null`, пока не привязан. */
    public ActivityResultLauncher<String[]> filePicker;
    public String baseUrl;
    public ResolvedGsEndpoint endpoint;

    /**
     * Answers the pending upload with null, which the WebView treats as no file chosen, then
     * forgets the callback. The chrome client calls this before storing a new callback, so an
     * older request is answered first. A second call does nothing because the field is already
     * null.
     */
    public final void cancelFileChooser() {
        ValueCallback pending = filePathCallback;
        if (pending != null) {
            pending.onReceiveValue(null);
        }
        filePathCallback = null;
    }

    /** Ширина панели: не меньше 360dp и 62% ширины экрана, но не шире самого экрана. */
    public final void fitWidth(){
        if(panelView == null) return;
        final var dm = activity.getResources().getDisplayMetrics();
        final int max = dm.widthPixels;
        final float minWidth = dm.density * 360f;
        // Math.round would quietly turn NaN into 0, so a NaN width is rejected with an exception
        // instead.
        if(Float.isNaN(minWidth)){
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        final float share = max * 0.62f;
        if(Float.isNaN(share)){
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        final int sidePanel = Math.max(Math.round(minWidth), Math.round(share));
        final var lp = panelView.getLayoutParams();
        // For example, a screen 1080 px wide at density 2 gives max(720, 670) = 720 px. A 600 px
        // screen at the same density gives 720, capped to 600.
        final var target = Math.min(sidePanel, max);
        // Layout params are set again only when the width changes, which avoids a layout pass that
        // is not needed.
        if(lp.width != target){
            lp.width = target;
            panelView.setLayoutParams(lp);
        }
    }

    /**
     * Puts the freshly inflated views in their closed state: labels in the current language, the
     * overlay gone, progress and error hidden, the panel moved off screen to the right.
     */
    public final void resetState() {
        if (titleText != null) titleText.setText(context.getString(R.string.web_title));
        if (installButton != null) installButton.setText(context.getString(R.string.web_btn_a));
        if (refreshButton != null) refreshButton.setText(context.getString(R.string.common_refresh));
        if (closeButton != null) closeButton.setText(context.getString(R.string.close));
        if (fileButton != null) fileButton.setText(context.getString(R.string.web_btn_b));
        if (cancelButton != null) cancelButton.setText(context.getString(R.string.cancel));
        if (errorText != null) errorText.setText(context.getString(R.string.web_error_none));
        View root = overlayView;
        if (root != null) {
            root.setVisibility(View.GONE);
            // The backdrop is looked up again from the overlay root, replacing any earlier
            // reference.
            backdropView = root.findViewById(R.id.backdrop);
        }
        if (backdropView != null) backdropView.setAlpha(0f);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (errorView != null) errorView.setVisibility(View.GONE);
        LinearLayout panel = panelView;
        // Shifting the panel by its layout width puts it just past the right edge; this needs
        // layout params to be attached already.
        if (panel != null) panel.setTranslationX(panel.getLayoutParams().width);
    }

    /** Subtitle text: the address the panel loads. */
    public final String addressLabel() {
        return buildBaseUrl();
    }

    public final String buildBaseUrl() {
        return "http://" + endpoint.getGsHost() + ":" + endpoint.getHttpPort();
    }

    public final void hide() {
        View overlay = overlayView;
        if (overlay == null) return;
        LinearLayout panel = panelView;
        if (panel == null) return;
        if (!visible) return;
        visible = false;
        View backdrop = backdropView;
        if (backdrop != null) {
            backdrop.animate().alpha(0f).setDuration(160).start();
        }
        final float w = panel.getWidth();
        // Before the first layout, getWidth can be 0, so the larger of the measured width and the
        // layout width is used to make sure the panel leaves the screen.
        final float targetX = (w < panel.getLayoutParams().width) ? panel.getLayoutParams().width : w;
        // Any running slide is cancelled first, so an unfinished open animation does not fight
        // this one.
        panel.animate().cancel();
        panel.animate().translationX(targetX).setDuration(180).withEndAction(new PanelEndAction(this, 2, overlay)).start();

        /* Сообщаем наверх, что панель скрыта. */
        Function1<Boolean, Unit> listener = onOpenChanged;
        if (listener != null) listener.invoke(Boolean.FALSE);
    }

    /** Загружает в WebView базовый адрес наземной станции. */
    public final void reload() {
        WebView wv = webView;
        if (wv == null) return;
        String base = buildBaseUrl();
        // A previous error view is hidden, so the new load starts without a stale error.
        View error = errorView;
        if (error != null) {
            error.setVisibility(View.GONE);
        }
        // loadedUrl is recorded before loading, so it names the requested address even if the load
        // later fails.
        loadedUrl = base;
        wv.loadUrl(base);
    }
}
