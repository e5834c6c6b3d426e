/*
 * Captures a frame from the primary surface, optionally with the OSD drawn into it, saves it and
 * reports the outcome as a toast.
 */
package app.dvr2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OverlayScreen.captureFrame() {
    val snapshot = if (osdController.enabled.value) {
        // Zero or negative sizes are clamped to 1, so a surface not yet laid out (width 0) still
        // gives a 1×1 snapshot.
        val w = primarySurface.width.takeIf { it >= 1 } ?: 1
        val h = primarySurface.height.takeIf { it >= 1 } ?: 1
        osdController.renderSnapshotBitmap(w, h)
    } else null
    val captured = videoPipeline.captureFrame(primarySurface, snapshot)
    // The overlay bitmap is freed right after the capture call, whether or not the capture
    // succeeded.
    snapshot?.recycle()
    // The frame is saved on IO and recycled once written; a failed save is reported like a failed
    // capture.
    val result = captured.mapCatching { frame ->
        try {
            withContext(Dispatchers.IO) { dvrController.saveSnapshot(frame) }
        } finally {
            frame.recycle()
        }
    }
    if (result.isSuccess) {
        val entry = result.getOrThrow()
        showToast(getLocalizedString(R.string.capture_saved, entry.name))
    }
    val e = result.exceptionOrNull()
    if (e != null) {
        showToast(getLocalizedString(R.string.capture_failed, e.message ?: ""))
    }
}
