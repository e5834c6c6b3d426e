package app.dvr2

import com.selrovex.gcs.core.contract.AirSdRecMode
import com.selrovex.gcs.core.contract.MediaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Java entry points for the suspend actions of this package: each launches one action in the given scope.

fun launchRefreshMediaList(s: DvrMediaScreen): Job = s.scope.launch { refreshMediaList(s) }

fun launchDeleteMediaAndRefresh(s: DvrMediaScreen, e: MediaEntry): Job = s.scope.launch { deleteMediaAndRefresh(s, e) }

fun launchCaptureFrame(scope: CoroutineScope, s: OverlayScreen): Job = scope.launch { s.captureFrame() }

fun launchSetAirSdRecMode(scope: CoroutineScope, s: OverlayScreen, mode: AirSdRecMode): Job =
    scope.launch { s.setAirSdRecMode(mode) }

fun launchSetAppOsdTakeover(scope: CoroutineScope, s: OverlayScreen, enabled: Boolean): Job =
    scope.launch { s.setAppOsdTakeover(enabled) }

fun launchBindVideoTarget(scope: CoroutineScope, s: OverlayScreen): Job = scope.launch { s.bindVideoTarget() }

fun launchPollVideoStream(scope: CoroutineScope, s: OverlayScreen): Job = scope.launch { s.pollVideoStream() }
