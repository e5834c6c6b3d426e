/*
 * Reloads the media list off the main thread, sorts it and updates the count, empty hint and
 * adapter.
 */
package app.dvr2

import android.view.View
import app.dvr.MediaEntryComparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshMediaList(screen: DvrMediaScreen) {
    val entries = withContext(Dispatchers.IO) {
        listMediaCall(screen)
    }
    val sorted = entries.sortedWith(MediaEntryComparator(1))
    screen.entries = sorted
    val countText = screen.countText
    if (countText != null) {
        countText.text = screen.context.getString(
            R.string.dvr_files_count,
            sorted.size,
        )
    }
    // The hint shows only when no entries are found, which includes a failed listing.
    screen.hintText?.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
    screen.adapter?.notifyDataSetChanged()
}
