/*
 * Coordinates the video overlay: it holds the two surfaces, the display-mode state (16:9 lock, VR,
 * eye offset, center gap) and the panels drawn over the video. applyMode turns a flag value into a
 * surface layout via updateSurfaceLayout and sends the same VR parameters to both the video
 * pipeline and the OSD controller. rebindContext hands a new context to each existing panel and
 * rewrites its texts. Stream switching and the ground-station status line both pick their port
 * through selectVideoPort. Panels and labels may be null, so each method checks before touching
 * them.
 */
package app.dvr2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovex.gcs.core.contract.A1ControlRepository;
import com.selrovex.gcs.core.contract.ArgusEndpointConfig;
import com.selrovex.gcs.core.contract.DvrController;
import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.GsNetworkMonitor;
import com.selrovex.gcs.core.contract.LinkTelemetry;
import com.selrovex.gcs.core.contract.OsdOverlayController;
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;
import com.selrovex.gcs.core.contract.VideoPipelineController;
import com.selrovex.gcs.core.contract.VideoStreamState;

import java.util.Arrays;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.compat.CompatHelper;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class OverlayScreen {
    public final AppCompatActivity hostActivity;
    public final FrameLayout overlayContainer;
    public final SurfaceView primarySurface;
    public final SurfaceView osdSurface;
    public final ArgusEndpointConfig endpointConfig;
    public final GsNetworkMonitor networkMonitor;
    public final VideoPipelineController videoPipeline;
    public final DvrController dvrController;
    public final OsdOverlayController osdController;
    public final A1ControlRepository controlRepository;
    /**
     * Opened under argus_ui_prefs; supplies the saved aspect lock and VR calibration values read
     * in the constructor.
     */
    public final SharedPreferences prefs;

    /**
     * Starts from the saved lock_aspect_16_9 preference, or true when none is stored.
     */
    public final MutableStateFlow<Boolean> lockAspect;
    /**
     * Starts false on every construction; it is not read from prefs.
     */
    public final MutableStateFlow<Boolean> vrModeEnabled;
    /**
     * Eye offset in percent, clamped to -15..15 on load; a stored 40 starts as 15.
     */
    public final MutableStateFlow<Integer> ipdOffsetPct;
    /**
     * Center gap in percent, clamped to 0..12 on load; a stored 20 starts as 12.
     */
    public final MutableStateFlow<Integer> centerGapPct;

    /* When true the secondary video port is used instead of the primary one. */
    public final MutableStateFlow<Boolean> useSecondaryStream;

    public LayoutChangeListener layoutListener;

    public CoroutineScope scope;

    /**
     * This and the other panel and label fields start null, so every use checks them first.
     */
    public StatusOverlayView telemetryPanel;

    public MenuOverlayView menuPanel;

    public WebViewPanel webPanel;

    public DvrMediaScreen mediaListPanel;

    public LinearLayout adjustPanel;
    public TextView ipdLabel;
    public TextView gapLabel;
    public TextView resetButton;

    /**
     * Built from the saved language in the constructor; getLocalizedString reads every string
     * through it.
     */
    public Context context;
    public TextView bannerAction;

    /**
     * Set while a calibration slider is dragged; syncAutoHide pauses menu auto-hide while this or
     * webPanelOpen is true.
     */
    public boolean sliderDragging;
    public LinearLayout gsStatusRow;

    public boolean initialized;
    public TextView gsStatusText;

    public String reboundHost;
    public View touchShield;

    /**
     * Counterpart of sliderDragging in deciding whether menu auto-hide is paused.
     */
    public boolean webPanelOpen;

    public Job statusPollJob;

    public OverlayScreen(AppCompatActivity hostActivity, FrameLayout overlayContainer, SurfaceView primarySurface, SurfaceView osdSurface, ArgusEndpointConfig endpointConfig, GsNetworkMonitor networkMonitor, VideoPipelineController videoPipeline, DvrController dvrController, OsdOverlayController osdController, A1ControlRepository controlRepository) {
        this.hostActivity = hostActivity;
        this.overlayContainer = overlayContainer;
        this.primarySurface = primarySurface;
        this.osdSurface = osdSurface;
        this.endpointConfig = endpointConfig;
        this.networkMonitor = networkMonitor;
        this.videoPipeline = videoPipeline;
        this.dvrController = dvrController;
        this.osdController = osdController;
        this.controlRepository = controlRepository;
        // 0 is Context.MODE_PRIVATE.
        this.prefs = hostActivity.getSharedPreferences("argus_ui_prefs", 0);
        this.context = CompatHelper.createLocalizedContext(hostActivity, CompatHelper.getSavedLanguage(hostActivity));
        this.lockAspect = StateFlowKt.MutableStateFlow(Boolean.valueOf(this.prefs.getBoolean("lock_aspect_16_9", true)));
        this.vrModeEnabled = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        this.ipdOffsetPct = StateFlowKt.MutableStateFlow(Integer.valueOf(RangesKt.coerceIn(this.prefs.getInt("vr_ipd_offset_pct", 0), -15, 15)));
        this.centerGapPct = StateFlowKt.MutableStateFlow(Integer.valueOf(RangesKt.coerceIn(this.prefs.getInt("vr_center_gap_pct", 0), 0, 12)));
        this.useSecondaryStream = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    }

    /**
     * Turns both percentages into fractions, for example 10 into 0.10 and 4 into 0.04, and sends
     * identical values to the pipeline and the OSD so video and overlay split the same way.
     */
    public static final void applyVrMode(OverlayScreen overlayScreen, boolean vrEnabled, boolean lockAspect, int ipdOffsetPct, int centerGapPct) {
        float ipd = ipdOffsetPct / 100.0f;
        float gap = centerGapPct / 100.0f;
        overlayScreen.videoPipeline.setVrMode(vrEnabled, lockAspect, ipd, gap);
        overlayScreen.osdController.setVrMode(vrEnabled, lockAspect, ipd, gap);
    }

    /**
     * Menu auto-hide is paused while the web panel is open or a calibration slider is dragged, and
     * resumes only when neither holds it. Does nothing before the menu exists.
     */
    public static final void syncAutoHide(OverlayScreen overlayScreen) {
        MenuOverlayView menuOverlayView = overlayScreen.menuPanel;
        if (menuOverlayView != null) {
            menuOverlayView.setAutoHidePaused(overlayScreen.webPanelOpen || overlayScreen.sliderDragging);
        }
    }

    /**
     * 0 is View.VISIBLE and 8 is View.GONE. The bar shows only while VR is on and menuVisible is
     * true.
     */
    public static final void updateControlsVisibility(OverlayScreen overlayScreen, boolean menuVisible) {
        View adjustPanel = overlayScreen.adjustPanel;
        if (adjustPanel != null) {
            adjustPanel.setVisibility(((Boolean) overlayScreen.vrModeEnabled.getValue()).booleanValue() && menuVisible ? 0 : 8);
        }
    }

    /**
     * Replaces the layout params only when size or centering differ, so a repeat call with the
     * same box requests no new layout. 17 is Gravity.CENTER.
     */
    public static void fitSurface(SurfaceView surfaceView, int width, int height) {
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        FrameLayout.LayoutParams frameParams = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (frameParams != null && frameParams.width == width && frameParams.height == height && frameParams.gravity == 17) {
            return;
        }
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, 17));
    }

    /**
     * Each panel reads strings through its own context field, so the new context is pushed into
     * every panel that exists and its visible texts are rewritten from it; null panels are
     * skipped.
     */
    public final void rebindContext(Context context) {
        StatusOverlayView statusOverlayView = this.telemetryPanel;
        if (statusOverlayView != null) {
            statusOverlayView.context = context;
            LinkTelemetry linkTelemetry = statusOverlayView.telemetry;
            ResolvedGsEndpoint resolvedGsEndpoint = statusOverlayView.endpoint;
            VideoStreamState videoStreamState = statusOverlayView.videoState;
            DvrState dvrState = statusOverlayView.dvrState;
            // If any of the four last bound values is missing, placeholders are shown instead of
            // calling bind, which takes all four.
            if (linkTelemetry == null || resolvedGsEndpoint == null || videoStreamState == null || dvrState == null) {
                String statusPlaceholder = context.getString(R.string.tele_status_none);
                statusOverlayView.statusText.setText(statusPlaceholder);
                String detailPlaceholder = statusOverlayView.context.getString(R.string.tele_detail_none);
                statusOverlayView.detailText.setText(detailPlaceholder);
            } else {
                statusOverlayView.bind(linkTelemetry, resolvedGsEndpoint, videoStreamState, dvrState);
            }
        }
        MenuOverlayView menuOverlayView = this.menuPanel;
        if (menuOverlayView != null) {
            menuOverlayView.context = context;
            String title = context.getString(R.string.menu_title);
            menuOverlayView.titleText.setText(title);
            String airRec = menuOverlayView.context.getString(R.string.menu_air_rec);
            menuOverlayView.modeText.setText(airRec);
            String more = menuOverlayView.context.getString(R.string.menu_more);
            menuOverlayView.expandText.setText(more);
            String actions = menuOverlayView.context.getString(R.string.menu_actions);
            menuOverlayView.detailsTitle.setText(actions);
            String language = menuOverlayView.context.getString(R.string.menu_language);
            menuOverlayView.languageButton.setText(language);
            String recordings = menuOverlayView.context.getString(R.string.menu_recordings);
            menuOverlayView.recordingsLabel.setText(recordings);
            String gsPage = menuOverlayView.context.getString(R.string.menu_gs_page);
            menuOverlayView.gsPageLabel.setText(gsPage);
            // Re-binds the last stored state so state-dependent texts are rebuilt in the new
            // context too.
            menuOverlayView.bindState(menuOverlayView.telemetry, menuOverlayView.dvrState, menuOverlayView.showingSecondary, menuOverlayView.osdTakeoverActive, menuOverlayView.aspectLocked, menuOverlayView.vrEnabled);
        }
        WebViewPanel webViewPanel = this.webPanel;
        if (webViewPanel != null) {
            webViewPanel.context = context;
            TextView titleText = webViewPanel.titleText;
            if (titleText != null) {
                titleText.setText(context.getString(R.string.web_title));
            }
            TextView installButton = webViewPanel.installButton;
            if (installButton != null) {
                installButton.setText(webViewPanel.context.getString(R.string.web_btn_a));
            }
            TextView refreshButton = webViewPanel.refreshButton;
            if (refreshButton != null) {
                refreshButton.setText(webViewPanel.context.getString(R.string.common_refresh));
            }
            TextView closeButton = webViewPanel.closeButton;
            if (closeButton != null) {
                closeButton.setText(webViewPanel.context.getString(R.string.close));
            }
            TextView fileButton = webViewPanel.fileButton;
            if (fileButton != null) {
                fileButton.setText(webViewPanel.context.getString(R.string.web_btn_b));
            }
            if (webViewPanel.cancelButton != null) {
                webViewPanel.cancelButton.setText(webViewPanel.context.getString(R.string.cancel));
            }
            View errorView = webViewPanel.errorView;
            // Only while the error view is showing (0 is View.VISIBLE) is the error text rebuilt
            // from the last error; otherwise it gets the no-error string.
            if (errorView != null && errorView.getVisibility() == 0) {
                TextView errorText = webViewPanel.errorText;
                if (errorText != null) {
                    Context panelContext = webViewPanel.context;
                    String baseUrl = webViewPanel.buildBaseUrl();
                    String reason = webViewPanel.lastError;
                    if (reason == null) {
                        reason = webViewPanel.context.getString(R.string.web_error_unknown);
                    }
                    errorText.setText(panelContext.getString(R.string.web_error, baseUrl, reason));
                }
            } else {
                TextView errorText = webViewPanel.errorText;
                if (errorText != null) {
                    errorText.setText(webViewPanel.context.getString(R.string.web_error_none));
                }
            }
        }
        DvrMediaScreen dvrMediaScreen = this.mediaListPanel;
        if (dvrMediaScreen != null) {
            dvrMediaScreen.context = context;
            TextView countText = dvrMediaScreen.countText;
            if (countText != null) {
                // Formatted with the current number of entries, so 3 entries give the count string
                // with 3.
                countText.setText(context.getString(R.string.dvr_files_count, dvrMediaScreen.entries.size()));
            }
            TextView hintText = dvrMediaScreen.hintText;
            if (hintText != null) {
                hintText.setText(dvrMediaScreen.context.getString(R.string.dvr_media_list_hint));
            }
            TextView refreshButton = dvrMediaScreen.refreshButton;
            if (refreshButton != null) {
                refreshButton.setText(dvrMediaScreen.context.getString(R.string.common_refresh));
            }
            TextView closeButton = dvrMediaScreen.closeButton;
            if (closeButton != null) {
                closeButton.setText(dvrMediaScreen.context.getString(R.string.close));
            }
            BaseAdapter adapter = dvrMediaScreen.adapter;
            if (adapter != null) {
                // Asks the list to redraw its rows after the context change.
                adapter.notifyDataSetChanged();
            }
        }
        TextView ipdLabel = this.ipdLabel;
        if (ipdLabel != null) {
            ipdLabel.setText(context.getString(R.string.vr_ipd));
        }
        TextView gapLabel = this.gapLabel;
        if (gapLabel != null) {
            gapLabel.setText(context.getString(R.string.vr_gap));
        }
        TextView resetButton = this.resetButton;
        if (resetButton != null) {
            resetButton.setText(context.getString(R.string.vr_reset));
        }
        TextView bannerAction = this.bannerAction;
        if (bannerAction != null) {
            bannerAction.setText(context.getString(R.string.gs_bind_here));
        }
        LinearLayout gsStatusRow = this.gsStatusRow;
        // While the status row is visible its text is recomputed from the current reachability in
        // telemetry; otherwise it is reset to the waiting-for-video string.
        if (gsStatusRow != null && gsStatusRow.getVisibility() == 0) {
            updateGsStatus(this.controlRepository.getTelemetry().getValue().getGsReachable());
        } else {
            TextView gsStatusText = this.gsStatusText;
            if (gsStatusText != null) {
                gsStatusText.setText(context.getString(R.string.gs_waiting_video));
            }
        }
    }

    /* Fits both surfaces into the largest centered 16:9 box, or lets them fill the container. */
    public final void updateSurfaceLayout(boolean lockAspect, boolean vrMode) {
        Integer boxWidth;
        Integer boxHeight;
        SurfaceView osd = this.osdSurface;
        SurfaceView primary = this.primarySurface;
        boolean fits = true;
        // Only lockAspect true together with vrMode false boxes the surfaces. Every other
        // combination fills the container with -1, which is MATCH_PARENT.
        if (lockAspect && !vrMode) {
            FrameLayout frameLayout = this.overlayContainer;
            int width = frameLayout.getWidth();
            int height = frameLayout.getHeight();
            // An unmeasured container has width or height 0; the method then returns without
            // touching either surface, so the previous layout stays until a later call.
            if (width > 0 && height > 0) {
                if (width > 0 && height > 0) {
                    // Taken as long so width * 9 and height * 16 cannot overflow int.
                    long widthLong = width;
                    long heightLong = height;
                    // Compares aspect ratios without division; wider than 16:9 means height limits
                    // the box. Example: 2400x1080 gives 21600 > 17280, so width becomes 1080 * 16
                    // / 9 = 1920 and height stays 1080.
                    if (widthLong * 9 > heightLong * 16) {
                        int fittedWidth = (int) ((heightLong * 16) / 9);
                        // If the computed width would exceed the container, the full container
                        // width is used instead.
                        if (fittedWidth > width) {
                            fits = false;
                        }
                        if (!fits) {
                            fittedWidth = width;
                        }
                        boxHeight = Integer.valueOf(height);
                        boxWidth = Integer.valueOf(fittedWidth);
                    } else {
                        // At 16:9 or narrower, width limits the box. Example: 1080x2400 gives
                        // height 1080 * 9 / 16 = 607 after integer division, width 1080.
                        int fittedHeight = (int) ((widthLong * 9) / 16);
                        if (fittedHeight > height) {
                            fits = false;
                        }
                        boxWidth = Integer.valueOf(width);
                        boxHeight = Integer.valueOf(fits ? fittedHeight : height);
                    }
                } else {
                    boxWidth = Integer.valueOf(width);
                    boxHeight = Integer.valueOf(height);
                }
                int boxW = boxWidth.intValue();
                int boxH = boxHeight.intValue();
                // Both surfaces get the same box so the OSD lines up over the video.
                fitSurface(primary, boxW, boxH);
                fitSurface(osd, boxW, boxH);
                return;
            }
            return;
        }
        fitSurface(primary, -1, -1);
        fitSurface(osd, -1, -1);
    }

    public final int dpToPx(int dp) {
        // The cast truncates toward zero: 10 dp at density 2.75 gives 27 px.
        return (int) (dp * this.hostActivity.getResources().getDisplayMetrics().density);
    }

    public final int dp(int dp) {
        return dpToPx(dp);
    }

    /**
     * Short alias for getLocalizedString.
     */
    public final String string(int resId, Object... args) {
        return getLocalizedString(resId, args);
    }

    /**
     * The current display mode as flags: 1 while the 16:9 lock is on, 2 while VR is on.
     */
    public final int getMode() {
        // Example: lock on and VR on gives 1 | 2 = 3; both off gives 0. applyMode decodes the same
        // bits.
        return (this.lockAspect.getValue().booleanValue() ? 1 : 0) | (this.vrModeEnabled.getValue().booleanValue() ? 2 : 0);
    }

    /**
     * Lays out both surfaces for the mode, sends the VR parameters (on or off), hides the
     * telemetry panel in VR and shows the calibration bar only with VR on and the menu visible.
     */
    public final void applyMode(int mode) {
        // Each bit is read on its own, so any other bits in mode are ignored.
        boolean lock = (mode & 1) != 0;
        boolean vr = (mode & 2) != 0;
        updateSurfaceLayout(lock, vr);
        // Sent with VR off too: the pipeline and OSD outlive the activity and may still be in VR.
        applyVrMode(this, vr, lock, this.ipdOffsetPct.getValue().intValue(), this.centerGapPct.getValue().intValue());
        View panel = this.telemetryPanel;
        if (panel != null) {
            panel.setVisibility(vr ? View.GONE : View.VISIBLE);
        }
        MenuOverlayView menu = this.menuPanel;
        // A missing menu counts as hidden, which keeps the calibration bar hidden.
        updateControlsVisibility(this, menu != null && menu.visible);
    }

    /**
     * Back closes the topmost open layer: the web panel, else the media list, else the menu.
     * Returns false when nothing was open, so the activity handles back itself.
     */
    public final boolean handleBackPressed() {
        WebViewPanel web = this.webPanel;
        if (web != null && web.visible) {
            web.hide();
            return true;
        }
        DvrMediaScreen media = this.mediaListPanel;
        // The media list counts as open only while its dialog is showing.
        if (media != null && media.dialog != null && media.dialog.isShowing()) {
            media.dialog.dismiss();
            return true;
        }
        MenuOverlayView menu = this.menuPanel;
        // Both the menu's visible flag and the view's own visibility must say visible before back
        // is consumed here.
        if (menu != null && menu.visible && menu.getVisibility() == View.VISIBLE) {
            menu.hidePanel();
            return true;
        }
        return false;
    }

    /**
     * A telemetry port of 0 or less counts as not reported, and the configured default for the
     * same stream is used. Example: asking for the secondary stream while telemetry reports 0
     * returns the default secondary UDP port.
     */
    public final int selectVideoPort(boolean secondary) {
        LinkTelemetry telemetry = this.controlRepository.getTelemetry().getValue();
        ArgusEndpointConfig config = this.endpointConfig;
        return secondary ? telemetry.getSecondaryVideoPort() > 0 ? telemetry.getSecondaryVideoPort() : config.getDefaultSecondaryUdpPort() : telemetry.getPrimaryVideoPort() > 0 ? telemetry.getPrimaryVideoPort() : config.getDefaultPrimaryUdpPort();
    }

    public final void showToast(String message) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.hostActivity, message, 0).show();
    }

    public final String getLocalizedString(int resId, Object... args) {
        // With no arguments the plain getString is used; otherwise the arguments are passed on as
        // format arguments.
        String text = args.length == 0 ? this.context.getString(resId) : this.context.getString(resId, Arrays.copyOf(args, args.length));
        return text;
    }

    public final void toggleVideoStream() {
        MutableStateFlow<Boolean> state = this.useSecondaryStream;
        // The flag is flipped first so selectVideoPort and the toast both see the new choice.
        boolean secondary = !((Boolean) state.getValue()).booleanValue();
        state.setValue(Boolean.valueOf(secondary));
        int port = selectVideoPort(secondary);
        // Both streams play through startPrimary on the primary surface; only the port differs.
        this.videoPipeline.startPrimary(port, this.primarySurface, null);
        // The toast names the direction of the switch and the port now in use.
        showToast(getLocalizedString(secondary ? R.string.stream_to_secondary : R.string.stream_to_primary, port));
    }

    /**
     * Does nothing when the status label does not exist; otherwise shows the unreachable text, or
     * the no-video text naming the selected stream and its port.
     */
    public final void updateGsStatus(boolean reachable) {
        boolean secondary = ((Boolean) this.useSecondaryStream.getValue()).booleanValue();
        int port = selectVideoPort(secondary);
        String streamName = getLocalizedString(secondary ? R.string.stream_secondary : R.string.stream_primary);
        if (!reachable) {
            TextView statusText = this.gsStatusText;
            if (statusText != null) {
                statusText.setText(getLocalizedString(R.string.gs_unreachable));
                return;
            }
            return;
        }
        TextView statusText = this.gsStatusText;
        if (statusText != null) {
            statusText.setText(getLocalizedString(R.string.gs_no_video, streamName, port));
        }
    }
}
