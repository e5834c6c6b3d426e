/*
 * Status panel built from the status_overlay layout. The constructor looks up every view, resolves
 * the palette, draws the expand state, gives each button an OsdButtonListener with its own index
 * and arms the hide timer. bindState is the single redraw path for DVR status, record mode and the
 * four toggle rows; styleRow applies the shared active or muted look. Visibility runs on one
 * shared hideRunnable: scheduleAutoHide rearms it, keepAlive rearms it only while visible,
 * setAutoHidePaused stops or restarts it, and hidePanel fades the view out and reports false to
 * onVisibilityChanged.
 */
package app.dvr2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.LinkTelemetry;

import java.util.Locale;

import androidx.core.content.ContextCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Floating status and action overlay that hides itself 6000 ms after the last interaction unless
 * auto-hide is paused.
 */
public final class MenuOverlayView extends FrameLayout {
    public final TextView languageButton;
    public Context context;
    public DvrState dvrState;
    public boolean showingSecondary;
    /**
     * These four row flags keep the last values passed to bindState.
     */
    public boolean osdTakeoverActive;
    public boolean aspectLocked;
    public boolean vrEnabled;
    /**
     * Cleared by hidePanel as soon as the hide starts, and checked by keepAlive and
     * setAutoHidePaused.
     */
    public boolean visible;
    public boolean expanded;
    public OverlayCallbacks listener;
    /**
     * Receives false from hidePanel; it may be null, in which case nothing is notified.
     */
    public Function1<Boolean, Unit> onVisibilityChanged;
    public boolean autoHidePaused;
    /**
     * One final instance is used, so removeCallbacks, which matches by identity, always finds the
     * posted hide.
     */
    public final DeferredPanelAction hideRunnable;
    public LinkTelemetry telemetry;
    public final View statusBar;
    public final ImageView statusIcon;
    public final TextView statusText;
    public final TextView titleText;
    public final View modeButton;
    public final ImageView modeIcon;
    public final TextView modeText;
    public final View expandButton;
    public final ImageView expandIcon;
    public final TextView expandText;
    public final View detailsPanel;
    public final TextView detailsTitle;
    public final View streamButton;
    public final ImageView streamIcon;
    public final View streamBackground;
    public final TextView streamLabel;
    public final View osdTakeoverButton;
    public final ImageView osdTakeoverIcon;
    public final View osdTakeoverBackground;
    public final TextView osdTakeoverLabel;
    public final View aspectButton;
    public final ImageView aspectIcon;
    public final View aspectBackground;
    public final TextView aspectLabel;
    public final View vrButton;
    public final ImageView vrIcon;
    public final View vrBackground;
    public final TextView vrLabel;
    public final TextView recordingsLabel;
    public final TextView gsPageLabel;
    /**
     * Resolved once here; bindState, styleRow and updateExpandedState only read these.
     */
    public final int colorMuted;
    public final int colorAccent;
    public final int colorActive;
    public final int colorWaiting;
    public final int colorRecording;

    public MenuOverlayView(Context context) {
        super(context, null);
        this.context = context;
        // Placeholder telemetry so bindState-dependent reads have a non-null value before the
        // first bind.
        this.telemetry = new LinkTelemetry();
        this.dvrState = DvrState.Idle.INSTANCE;
        // Takeover and aspect rows start on and stream and VR rows off, until bindState runs.
        this.osdTakeoverActive = true;
        this.aspectLocked = true;
        this.visible = true;
        this.expanded = true;
        this.hideRunnable = new DeferredPanelAction(this, 1);

        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById calls below can find them. The inflate must come before those calls.
        LayoutInflater.from(context).inflate(R.layout.status_overlay, this, true);

        View statusBarView = findViewById(R.id.statusBar);
        this.statusBar = statusBarView;
        View statusDotView = findViewById(R.id.statusDot);
        // Each cast throws ClassCastException if the layout gives that id a different view type.
        this.statusIcon = (ImageView) statusDotView;
        View statusTextView = findViewById(R.id.recordingText);
        this.statusText = (TextView) statusTextView;
        // The capture, recording and gsPage buttons and icons are kept only as locals: they get a
        // listener and a fixed tint, and bindState never restyles them.
        View captureButton = findViewById(R.id.recordButton);
        View captureIconView = findViewById(R.id.recordIcon);
        ImageView captureIcon = (ImageView) captureIconView;
        View titleTextView = findViewById(R.id.titleText);
        this.titleText = (TextView) titleTextView;
        View modeButtonView = findViewById(R.id.modeButton);
        this.modeButton = modeButtonView;
        View modeIconView = findViewById(R.id.modeIcon);
        this.modeIcon = (ImageView) modeIconView;
        View modeTextView = findViewById(R.id.modeText);
        this.modeText = (TextView) modeTextView;
        View expandButtonView = findViewById(R.id.expandButton);
        this.expandButton = expandButtonView;
        View expandIconView = findViewById(R.id.expandIcon);
        this.expandIcon = (ImageView) expandIconView;
        View expandTextView = findViewById(R.id.expandText);
        this.expandText = (TextView) expandTextView;
        View detailsPanelView = findViewById(R.id.detailsPanel);
        this.detailsPanel = detailsPanelView;
        View actionsTitleView = findViewById(R.id.actionsTitle);
        this.detailsTitle = (TextView) actionsTitleView;
        View languageButtonView = findViewById(R.id.languageButton);
        this.languageButton = (TextView) languageButtonView;
        View streamButtonView = findViewById(R.id.oneClickButton);
        this.streamButton = streamButtonView;
        View streamIconView = findViewById(R.id.oneClickIcon);
        this.streamIcon = (ImageView) streamIconView;
        View streamBackgroundView = findViewById(R.id.oneClickButtonBackground);
        this.streamBackground = streamBackgroundView;
        View streamTextView = findViewById(R.id.oneClickText);
        this.streamLabel = (TextView) streamTextView;
        View osdTakeoverButtonView = findViewById(R.id.osdTakeoverButton);
        this.osdTakeoverButton = osdTakeoverButtonView;
        View osdTakeoverIconView = findViewById(R.id.osdTakeoverIcon);
        this.osdTakeoverIcon = (ImageView) osdTakeoverIconView;
        View osdTakeoverBackgroundView = findViewById(R.id.osdTakeoverBackground);
        this.osdTakeoverBackground = osdTakeoverBackgroundView;
        View osdTakeoverTextView = findViewById(R.id.osdTakeoverText);
        this.osdTakeoverLabel = (TextView) osdTakeoverTextView;
        View aspectButtonView = findViewById(R.id.aspectButton);
        this.aspectButton = aspectButtonView;
        View aspectIconView = findViewById(R.id.aspectIcon);
        this.aspectIcon = (ImageView) aspectIconView;
        View aspectBackgroundView = findViewById(R.id.aspectButtonBackground);
        this.aspectBackground = aspectBackgroundView;
        View aspectTextView = findViewById(R.id.aspectText);
        this.aspectLabel = (TextView) aspectTextView;
        View vrButtonView = findViewById(R.id.settingsButton);
        this.vrButton = vrButtonView;
        View vrIconView = findViewById(R.id.settingsIcon);
        this.vrIcon = (ImageView) vrIconView;
        View vrBackgroundView = findViewById(R.id.settingsButtonBackground);
        this.vrBackground = vrBackgroundView;
        View vrTextView = findViewById(R.id.settingsText);
        this.vrLabel = (TextView) vrTextView;
        View recordingButton = findViewById(R.id.recordingButton);
        View recordingIconView = findViewById(R.id.recordingIcon);
        ImageView recordingIcon = (ImageView) recordingIconView;
        View recordingsTextView = findViewById(R.id.languageText);
        this.recordingsLabel = (TextView) recordingsTextView;
        View gsPageButton = findViewById(R.id.mediaButton);
        View gsPageIconView = findViewById(R.id.mediaIcon);
        ImageView gsPageIcon = (ImageView) gsPageIconView;
        View gsPageTextView = findViewById(R.id.mediaText);
        this.gsPageLabel = (TextView) gsPageTextView;
        this.colorMuted = ContextCompat.getColor(context, R.color.os_text_secondary);
        this.colorAccent = ContextCompat.getColor(context, R.color.os_accent);
        this.colorActive = ContextCompat.getColor(context, R.color.os_success);
        this.colorWaiting = ContextCompat.getColor(context, R.color.os_warning);
        this.colorRecording = ContextCompat.getColor(context, R.color.os_danger);
        captureIcon.setColorFilter(this.colorMuted);
        recordingIcon.setColorFilter(this.colorMuted);
        gsPageIcon.setColorFilter(this.colorAccent);
        // Must run after the colour fields are assigned, since it reads colorAccent, colorMuted
        // and colorActive.
        updateExpandedState();
        // Each button gets its own OsdButtonListener; the integer selects that listener's action,
        // so changing it rewires the button.
        this.statusBar.setOnClickListener(new OsdButtonListener(this, 3));
        captureButton.setOnClickListener(new OsdButtonListener(this, 5));
        this.modeButton.setOnClickListener(new OsdButtonListener(this, 6));
        this.expandButton.setOnClickListener(new OsdButtonListener(this, 7));
        this.streamButton.setOnClickListener(new OsdButtonListener(this, 8));
        this.osdTakeoverButton.setOnClickListener(new OsdButtonListener(this, 9));
        this.aspectButton.setOnClickListener(new OsdButtonListener(this, 10));
        this.vrButton.setOnClickListener(new OsdButtonListener(this, 0));
        recordingButton.setOnClickListener(new OsdButtonListener(this, 1));
        this.languageButton.setOnClickListener(new OsdButtonListener(this, 2));
        gsPageButton.setOnClickListener(new OsdButtonListener(this, 4));
        // The panel starts visible and expanded, so the hide countdown starts at construction.
        scheduleAutoHide();
    }

    public final void updateExpandedState() {
        // 0 is View.VISIBLE and 8 is View.GONE, so a collapsed panel takes up no layout space.
        this.detailsPanel.setVisibility(this.expanded ? 0 : 8);
        this.expandButton.setBackgroundResource(this.expanded ? R.drawable.bg_status_overlay_button_active : R.drawable.bg_status_overlay_button);
        this.expandIcon.setColorFilter(this.expanded ? this.colorAccent : this.colorMuted);
        this.expandText.setTextColor(this.expanded ? this.colorActive : this.colorMuted);
    }

    /**
     * Shared by the stream, takeover, aspect and VR rows; active decides the button, icon, dot and
     * label styling together.
     */
    public final void styleRow(View button, ImageView icon, View background, TextView label, String text, boolean active) {
        button.setBackgroundResource(active ? R.drawable.bg_status_overlay_button_active : R.drawable.bg_status_overlay_button);
        icon.setColorFilter(active ? this.colorAccent : this.colorMuted);
        background.setBackgroundResource(active ? R.drawable.bg_status_overlay_accent_dot : R.drawable.bg_status_overlay_muted_dot);
        label.setText(text);
        label.setTextColor(active ? this.colorActive : this.colorMuted);
    }

    public final void hidePanel() {
        // Removes the pending timer first, so it cannot fire a second hide during the fade.
        removeCallbacks(this.hideRunnable);
        // The visible flag and listener change at once, before the fade finishes, so keepAlive
        // stops rescheduling immediately.
        this.visible = false;
        // The field is read once into a local before the null check and the call.
        Function1<Boolean, Unit> visibilityListener = this.onVisibilityChanged;
        if (visibilityListener != null) {
            visibilityListener.invoke(Boolean.FALSE);
        }
        // Stops any running alpha animation, such as a fade-in, so the fade-out starts from the
        // current alpha.
        animate().cancel();
        // 100 + 30 = 130 ms fade-out. withEndAction runs only if the fade ends normally, so a show
        // that cancels this animation also skips the end action.
        animate().alpha(0.0f).setDuration(100 + 30).withEndAction(new DeferredPanelAction(this, 0)).start();
    }

    public final void keepAlive() {
        // While hidden, interactions do not rearm the timer, so a hidden panel never schedules
        // another hide.
        if (this.visible) {
            scheduleAutoHide();
        }
    }

    public final void scheduleAutoHide() {
        // The pending hide is always removed first, so repeated calls never stack hide callbacks.
        // While paused, the timer is cleared and not rearmed.
        removeCallbacks(this.hideRunnable);
        if (this.autoHidePaused) {
            return;
        }
        // The delay is 6000 ms after the most recent call.
        postDelayed(this.hideRunnable, 6000L);
    }

    /**
     * Stores the row flags and redraws every row. A true flag gets the active background, accent
     * icon and active label colour.
     */
    public final void bindState(LinkTelemetry linkTelemetry, DvrState dvrState, boolean showingSecondary, boolean osdTakeoverActive, boolean aspectLocked, boolean vrEnabled) {
        this.telemetry = linkTelemetry;
        this.dvrState = dvrState;
        this.showingSecondary = showingSecondary;
        this.osdTakeoverActive = osdTakeoverActive;
        this.aspectLocked = aspectLocked;
        this.vrEnabled = vrEnabled;
        // Recording draws the danger style, waiting for a key frame the warning style, and every
        // other state the idle style.
        if (dvrState instanceof DvrState.Recording) {
            // The recording style also switches the status bar to the recording background.
            this.statusIcon.setImageResource(R.drawable.dot_recording);
            this.statusText.setText(this.context.getString(R.string.dvr_status_recording));
            this.statusText.setTextColor(this.colorRecording);
            this.statusBar.setBackgroundResource(R.drawable.bg_status_overlay_button_recording);
        } else if (dvrState.equals(DvrState.WaitingKeyFrame.INSTANCE)) {
            this.statusIcon.setImageResource(R.drawable.dot_waiting_key_frame);
            this.statusText.setText(this.context.getString(R.string.dvr_status_waiting));
            this.statusText.setTextColor(this.colorWaiting);
            this.statusBar.setBackgroundResource(R.drawable.bg_status_overlay_button_active);
        } else {
            this.statusIcon.setImageResource(R.drawable.dot_idle);
            this.statusText.setText(this.context.getString(R.string.dvr_status_idle));
            this.statusText.setTextColor(this.colorMuted);
            this.statusBar.setBackgroundResource(R.drawable.bg_status_overlay_button);
        }
        // Lowercasing before the comparison lets OFF and Off count as off.
        String recMode = linkTelemetry.getTxRecMode().toLowerCase(Locale.US);
        // Record mode counts as on unless it is "off" (any case) or empty. The mode toggle in
        // OsdButtonListener uses the same rule. Locale.US keeps the lowercasing independent of the
        // device locale.
        boolean recModeOn = !recMode.equals("off") && recMode.length() > 0;
        // Worked cases: OFF lowercases to off and is drawn muted; an empty mode is muted; auto is
        // drawn active.
        this.modeButton.setBackgroundResource(recModeOn ? R.drawable.bg_status_overlay_button_active : R.drawable.bg_status_overlay_button);
        this.modeIcon.setColorFilter(recModeOn ? this.colorAccent : this.colorMuted);
        this.modeText.setTextColor(recModeOn ? this.colorActive : this.colorMuted);
        // showingSecondary true selects the app_osd_disable text and the active style; false
        // selects app_osd_enable and the muted style.
        String streamText = this.context.getString(showingSecondary ? R.string.app_osd_disable : R.string.app_osd_enable);
        styleRow(this.streamButton, this.streamIcon, this.streamBackground, this.streamLabel, streamText, showingSecondary);
        String osdTakeoverText = this.context.getString(osdTakeoverActive ? R.string.osd_takeover_on : R.string.osd_takeover_off);
        styleRow(this.osdTakeoverButton, this.osdTakeoverIcon, this.osdTakeoverBackground, this.osdTakeoverLabel, osdTakeoverText, osdTakeoverActive);
        // aspectLocked true shows the aspect_label_1610 text, and false shows aspect_label_169.
        String aspectText = this.context.getString(aspectLocked ? R.string.aspect_label_1610 : R.string.aspect_label_169);
        styleRow(this.aspectButton, this.aspectIcon, this.aspectBackground, this.aspectLabel, aspectText, aspectLocked);
        String vrText = this.context.getString(vrEnabled ? R.string.settings_enabled : R.string.settings_disabled);
        styleRow(this.vrButton, this.vrIcon, this.vrBackground, this.vrLabel, vrText, vrEnabled);
    }

    public final OverlayCallbacks getListener() {
        return this.listener;
    }

    public final Function1<Boolean, Unit> getOnVisibilityChanged() {
        return this.onVisibilityChanged;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending hide and any running fade so neither fires on a detached view.
        removeCallbacks(this.hideRunnable);
        animate().cancel();
    }

    /**
     * Example: unpausing while visible and shown arms a new 6000 ms hide; unpausing while hidden
     * arms nothing.
     */
    public final void setAutoHidePaused(boolean paused) {
        this.autoHidePaused = paused;
        if (paused) {
            removeCallbacks(this.hideRunnable);
        } else if (this.visible && getVisibility() == 0) {
            scheduleAutoHide();
        }
    }

    /**
     * Stored only; the listener is read back through getListener.
     */
    public final void setListener(OverlayCallbacks listener) {
        this.listener = listener;
    }

    public final void setOnVisibilityChanged(Function1<Boolean, Unit> visibilityListener) {
        this.onVisibilityChanged = visibilityListener;
    }
}
