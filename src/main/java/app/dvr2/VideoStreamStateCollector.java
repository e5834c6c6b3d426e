package app.dvr2;

import android.view.View;

import com.selrovex.gcs.core.contract.VideoStreamState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Starts or stops the status poll from stream state; statusPollJob holds the poll job and is null
 * when none runs.
 */
public final class VideoStreamStateCollector implements FlowCollector {

    public final OverlayScreen controller;
    public final CoroutineScope scope;

    public VideoStreamStateCollector(OverlayScreen controller, CoroutineScope scope) {
        this.controller = controller;
        this.scope = scope;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        VideoStreamState stream = (VideoStreamState) value;
        OverlayScreen ctrl = this.controller;
        // Packets are arriving: stop polling and hide the status row
        if (stream instanceof VideoStreamState.Decoding
                && ((VideoStreamState.Decoding) stream).getStats().getRtpPacketsReceived() > 0L) {
            Job job = ctrl.statusPollJob;
            if (job != null) job.cancel(null);
            // Cleared after cancel so the next waiting state finds null and starts a fresh poll.
            ctrl.statusPollJob = null;
            View row = ctrl.gsStatusRow;
            // 8 is View.GONE.
            if (row != null) row.setVisibility(8);
        } else if (stream instanceof VideoStreamState.Listening
                || stream instanceof VideoStreamState.Reconnecting
                || stream instanceof VideoStreamState.Decoding) {
            // Still waiting for video: start polling unless already running
            Job job = ctrl.statusPollJob;
            // Decoding with 0 packets also lands here. An active job is kept, so repeated waiting
            // states don't stack polls.
            if (job == null || !job.isActive()) {
                ctrl.statusPollJob = LaunchersKt.launchPollVideoStream(this.scope, ctrl);
            }
        } else {
            // Any other state stops the poll and hides the row, as when packets arrive.
            Job job = ctrl.statusPollJob;
            if (job != null) job.cancel(null);
            ctrl.statusPollJob = null;
            View row = ctrl.gsStatusRow;
            if (row != null) row.setVisibility(8);
        }
        return Unit.INSTANCE;
    }
}
