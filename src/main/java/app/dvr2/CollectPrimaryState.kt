/*
 * Feeds every primary video stream state into a collector bound to this screen and the given
 * scope.
 */
package app.dvr2

import kotlinx.coroutines.CoroutineScope

internal suspend fun OverlayScreen.collectPrimaryState(scope: CoroutineScope) {
    videoPipeline.primaryState.collect(VideoStreamStateCollector(this, scope))
}
