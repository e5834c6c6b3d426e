package app.dvr2

import com.selrovex.gcs.core.contract.MediaEntry
import kotlinx.coroutines.CancellationException

/**
 * Any thrown error yields an empty list, which then shows the empty hint; cancellation is passed on.
 */
internal suspend fun listMediaCall(screen: DvrMediaScreen): List<MediaEntry> =
    try {
        screen.dvrController.listMedia()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        emptyList()
    }
