/*
 * Shows link, video and DVR status as text laid over the video. The constructor builds a padded
 * vertical box with two monospace TextViews and sets their placeholder texts. bind and update
 * store the four contract states and rewrite both views in one pass. statusLine, videoLine and
 * dvrLine each turn one state into text; all numbers are formatted with Locale.US. The panel is
 * refreshed only when a caller pushes new states; it never polls.
 */
package app.dvr2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.LinkTelemetry;
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;
import com.selrovex.gcs.core.contract.VideoStreamState;
import com.selrovex.gcs.core.contract.VideoStreamStats;

import java.util.Locale;

/**
 * Telemetry panel in the top-left corner: the status line shows the ground station and the RF
 * link, the detail line the video stream and the DVR. It fills the container but never takes
 * clicks, so taps reach the touch shield below. The four states stay null until the first bind,
 * and the panel shows placeholder texts until then.
 */
public final class StatusOverlayView extends FrameLayout {
    /**
     * Used for string resources in the constructor and in all three line formatters.
     */
    public Context context;
    /**
     * Records of the last bind; the formatters read their arguments, not these fields.
     */
    public LinkTelemetry telemetry;
    public ResolvedGsEndpoint endpoint;
    public VideoStreamState videoState;
    public DvrState dvrState;
    public final TextView statusText;
    /**
     * Holds two lines, the video line above the DVR line.
     */
    public final TextView detailText;

    public StatusOverlayView(Context context) {
        super(context, null);
        this.context = context;
        setClickable(false);
        setFocusable(false);
        float density = context.getResources().getDisplayMetrics().density;
        // For example, at density 2.0 pad is 16 px: 16 px at the box sides and on every outer
        // margin, 8 px above and below the text.
        int pad = (int) (8 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_calib_panel);
        box.setPadding(pad, pad / 2, pad, pad / 2);

        this.statusText = new TextView(context);
        this.statusText.setTextColor(ContextCompat.getColor(context, R.color.ui_label));
        this.statusText.setTextSize(11f);
        this.statusText.setTypeface(Typeface.MONOSPACE);
        this.statusText.setText(context.getString(R.string.tele_status_none));
        box.addView(this.statusText);

        this.detailText = new TextView(context);
        this.detailText.setTextColor(ContextCompat.getColor(context, R.color.os_text_secondary));
        this.detailText.setTextSize(10f);
        this.detailText.setTypeface(Typeface.MONOSPACE);
        this.detailText.setText(context.getString(R.string.tele_detail_none));
        box.addView(this.detailText);

        // Wraps its content, so the box grows with the longest line while the frame around it
        // stays full size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.setMargins(pad, pad, pad, pad);
        addView(box, params);
    }

    /** Stores the four states and redraws both lines from them. */
    public final void bind(LinkTelemetry telemetry, ResolvedGsEndpoint endpoint, VideoStreamState videoState, DvrState dvrState) {
        // The fields are stored before the texts change, so they always match what the panel
        // shows.
        this.telemetry = telemetry;
        this.endpoint = endpoint;
        this.videoState = videoState;
        this.dvrState = dvrState;
        this.statusText.setText(statusLine(telemetry, endpoint));
        this.detailText.setText(videoLine(videoState) + "\n" + dvrLine(dvrState));
    }

    /** Same as bind; the HUD collector delivers each new model through it. */
    public final void update(LinkTelemetry telemetry, ResolvedGsEndpoint endpoint, VideoStreamState videoState, DvrState dvrState) {
        bind(telemetry, endpoint, videoState, dvrState);
    }

    /**
     * Host and reachability, then, while the station answers, RSSI/SNR of both antennas, the
     * receive bitrate, the channel and the air and ground SoC temperatures.
     */
    private String statusLine(LinkTelemetry t, ResolvedGsEndpoint e) {
        // An unreachable station shows only the host and a message, with none of the link numbers.
        if (!t.getGsReachable()) {
            return "GS " + e.getGsHost() + " · " + this.context.getString(R.string.gs_unreachable);
        }
        // Locale.US keeps ASCII digits and a dot for decimals; %.0f rounds the temperatures, so
        // 47.6 shows as 48°C.
        return String.format(Locale.US, "GS %s · RSSI %d/%d dBm · SNR %d/%d dB · %d kbps · CH %d · TX %.0f°C RX %.0f°C",
                e.getGsHost(), t.getAnt0Rssi(), t.getAnt1Rssi(), t.getAnt0Snr(), t.getAnt1Snr(),
                t.getRxKbps(), t.getChannel(), t.getTxSocTempC(), t.getRxSocTempC());
    }

    /**
     * Chooses the text by state subtype; any state not matched below falls through to the
     * tele_detail_none placeholder.
     */
    private String videoLine(VideoStreamState state) {
        if (state instanceof VideoStreamState.Listening) {
            return String.format(Locale.US, ":%d · %s", ((VideoStreamState.Listening) state).getPort(), this.context.getString(R.string.gs_waiting_video));
        }
        if (state instanceof VideoStreamState.Decoding) {
            VideoStreamStats s = ((VideoStreamState.Decoding) state).getStats();
            // A null codec shows as a dash, and fps is rounded to whole frames.
            return String.format(Locale.US, "%s %dx%d %.0f fps %d kbps · pkt %d gap %d drop %d",
                    s.getCodec() == null ? "—" : s.getCodec().name(), s.getWidth(), s.getHeight(), s.getDecodedFps(),
                    s.getRxBitrateKbps(), s.getRtpPacketsReceived(), s.getRtpSequenceGaps(), s.getDroppedFramesChase());
        }
        if (state instanceof VideoStreamState.Reconnecting) {
            return String.format(Locale.US, ":%d · reconnecting…", ((VideoStreamState.Reconnecting) state).getPort());
        }
        if (state instanceof VideoStreamState.Error) {
            return "video error: " + ((VideoStreamState.Error) state).getReason();
        }
        return this.context.getString(R.string.tele_detail_none);
    }

    private String dvrLine(DvrState state) {
        if (state instanceof DvrState.Recording) {
            DvrState.Recording r = (DvrState.Recording) state;
            // For example, 125 s shows as 02:05. Minutes are not folded into hours, so 6000 s
            // shows as 100:00. 3145728 bytes divided by 1048576 shows as 3.0 MB.
            long sec = r.getDurationSec();
            return String.format(Locale.US, "%s %s %02d:%02d %.1f MB", this.context.getString(R.string.dvr_status_recording),
                    r.getCurrentFile().getName(), sec / 60, sec % 60, r.getBytesWritten() / 1048576.0);
        }
        if (state instanceof DvrState.WaitingKeyFrame) {
            return this.context.getString(R.string.dvr_status_waiting);
        }
        if (state instanceof DvrState.Error) {
            return "DVR error: " + ((DvrState.Error) state).getMessage();
        }
        // Any state other than Recording, WaitingKeyFrame or Error shows the idle string.
        return this.context.getString(R.string.dvr_status_idle);
    }
}
