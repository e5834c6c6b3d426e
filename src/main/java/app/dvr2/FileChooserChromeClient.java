package app.dvr2;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Chrome client for the panel's WebView that drives the progress bar and routes file inputs to the
 * panel's launcher.
 */
public final class FileChooserChromeClient extends WebChromeClient {

    public final WebViewPanel panel;

    public FileChooserChromeClient(WebViewPanel panel) {
        this.panel = panel;
    }

    /** Показывает прогресс загрузки страницы в полосе панели; вне 1..99 полоса скрыта. */
    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = panel.progressBar;
        if (progressBar == null) return;
        if (newProgress >= 1 && newProgress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Запускает системный выбор файла для `input type=file`. Если лаунчера нет или запуск не удался,
     * ожидающий callback отменяется, чтобы WebView не ждал результата.
     */
    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback callback,
                                           WebChromeClient.FileChooserParams params) {
        // Any earlier request is answered with null before the new callback is stored, so at most
        // one callback is ever pending.
        panel.cancelFileChooser();
        panel.filePathCallback = callback;
        ActivityResultLauncher<String[]> launcher = panel.filePicker;
        if (launcher == null) {
            // The callback is answered with null before returning, so the page is not left waiting
            // on it; true tells the WebView that it was answered.
            panel.cancelFileChooser();
            return true;
        }
        try {
            // Every MIME type is offered; the page's accept types in params are not passed on.
            launcher.launch(new String[]{"*/*"});
            return true;
        } catch (Exception e) {
            panel.cancelFileChooser();
            AppCompatActivity host = panel.activity;
            // The exception message may be null; an empty string is put in the toast then.
            String msg = e.getMessage();
            Toast.makeText(host,
                    panel.context.getString(R.string.error_file_picker,
                            (msg != null ? msg : "")),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
