/*
 * Gives the web panel's pending file-chooser callback the picked Uri, wrapped in a one-element
 * array, or null when the pick was cancelled.
 */
package results

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import app.dvr2.WebViewPanel

/**
 * Hands the document picked for the web panel's file input to the page; a cancelled pick
 * answers with null.
 */
class FilePickerCallback(private val panel: WebViewPanel) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        panel.filePathCallback?.onReceiveValue(result?.let { arrayOf(it) })
        // Cleared after answering, so each pending callback is answered at most once.
        panel.filePathCallback = null
    }
}
