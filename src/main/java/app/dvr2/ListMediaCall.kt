package app.dvr2

import com.selrovex.gcs.core.contract.MediaEntry

/**
 * Any thrown error yields an empty list, which then shows the empty hint.
 */
internal suspend fun listMediaCall(screen: DvrMediaScreen): List<MediaEntry> =
    try {
        screen.dvrController.listMedia()
    } catch (t: Throwable) {
        emptyList()
    }
