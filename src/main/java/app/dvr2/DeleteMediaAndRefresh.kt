/*
 * Deletes a media entry off the main thread, toasts the named result, then reloads the list.
 */
package app.dvr2

import android.widget.Toast
import com.selrovex.gcs.core.contract.MediaEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun deleteMediaAndRefresh(screen: DvrMediaScreen, item: MediaEntry) {
    val success = withContext(Dispatchers.IO) {
        deleteMediaCall(screen, item)
    }
    Toast.makeText(
        screen.activity,
        if (success) screen.context.getString(R.string.dvr_deleted_named, item.name) else screen.context.getString(
            R.string.dvr_delete_failed
        ), Toast.LENGTH_SHORT
    ).show()
    // The refresh is launched in the screen's scope, so this call returns without waiting for the
    // list to reload.
    screen.scope.launch { refreshMediaList(screen) }
}
