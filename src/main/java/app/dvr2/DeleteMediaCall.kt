/*
 * Deletes a media entry, turning any thrown error into false.
 */
package app.dvr2

import com.selrovex.gcs.core.contract.MediaEntry

internal suspend fun deleteMediaCall(screen: DvrMediaScreen, mediaEntry: MediaEntry): Boolean =
    try {
        screen.dvrController.deleteMedia(mediaEntry)
    } catch (t: Throwable) {
        false
    }
