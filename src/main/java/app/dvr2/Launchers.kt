/*
 * Wrappers that start suspend actions as coroutines, so Java callers get a Job back at once. The
 * two media-list actions use the screen's own scope. The overlay actions take the scope as a
 * parameter. Each call returns without waiting; cancelling the Job stops the action, and failures
 * follow the launching scope's job.
 */
package app.dvr2

import com.selrovex.gcs.core.contract.AirSdRecMode
import com.selrovex.gcs.core.contract.MediaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Java entry points for the suspend actions of this package: each launches one action in the given scope.

fun launchRefreshMediaList(screen: DvrMediaScreen): Job = screen.scope.launch { refreshMediaList(screen) }

fun launchDeleteMediaAndRefresh(screen: DvrMediaScreen, entry: MediaEntry): Job =
    screen.scope.launch { deleteMediaAndRefresh(screen, entry) }

fun launchCaptureFrame(scope: CoroutineScope, screen: OverlayScreen): Job = scope.launch { screen.captureFrame() }

fun launchSetAirSdRecMode(scope: CoroutineScope, screen: OverlayScreen, mode: AirSdRecMode): Job =
    scope.launch { screen.setAirSdRecMode(mode) }

fun launchSetAppOsdTakeover(scope: CoroutineScope, screen: OverlayScreen, enabled: Boolean): Job =
    scope.launch { screen.setAppOsdTakeover(enabled) }

fun launchBindVideoTarget(scope: CoroutineScope, screen: OverlayScreen): Job = scope.launch { screen.bindVideoTarget() }

fun launchPollVideoStream(scope: CoroutineScope, screen: OverlayScreen): Job = scope.launch { screen.pollVideoStream() }
