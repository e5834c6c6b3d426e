/*
 * Routes taps on the menu overlay's buttons to actions on the screen controller, which is reached
 * through the overlay's listener; each button gets its own listener instance, told apart by kind.
 * Every branch first calls keepAlive on the overlay. All branches except expand then return
 * without effect when the listener is null. The listener is cast to ControllerHolder, so any other
 * callbacks implementation throws ClassCastException. The toggles read the current value from the
 * controller's state holders, write back its negation, and only then rerun the dependent layout,
 * preference write or coroutine launch, so that order matters.
 */
package app.dvr2;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.compat.CompatHelper;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

import com.selrovex.gcs.core.contract.AirSdRecMode;
import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.MediaEntry;

import java.util.Locale;
import java.util.Objects;

/**
 * Handles every button on the menu overlay; kind picks the action. The overlay assigns 3 to the
 * status bar, 5 capture, 6 mode, 7 expand, 8 stream, 9 OSD takeover, 10 aspect (served by default),
 * 0 VR, 1 recordings, 2 language and 4 WebViewPanel.
 */
public final class OsdButtonListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 9 falls through to the default branch.
     */
    public final int kind;
    /**
     * Overlay whose listener supplies the controller and whose own expanded flag kind 7 flips.
     */
    public final MenuOverlayView panel;

    public OsdButtonListener(MenuOverlayView panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    OverlayScreen screen = ((ControllerHolder) callbacks).controller;
                    // The new VR state is the negation of the stored one and is written back
                    // before any layout work, so later reads of vrModeEnabled see it.
                    boolean vrEnabled = !((Boolean) screen.vrModeEnabled.getValue()).booleanValue();
                    screen.vrModeEnabled.setValue(Boolean.valueOf(vrEnabled));
                    boolean aspectLocked = ((Boolean) screen.lockAspect.getValue()).booleanValue();
                    // The surface is laid out for the unchanged aspect lock and the new VR state
                    // before the VR rendering parameters are applied.
                    screen.updateSurfaceLayout(aspectLocked, vrEnabled);
                    View telemetryPanel = screen.telemetryPanel;
                    if (telemetryPanel != null) {
                        // The telemetry panel is GONE (8) while VR is on and VISIBLE (0) when it
                        // is off.
                        telemetryPanel.setVisibility(vrEnabled ? 8 : 0);
                    }
                    // applyVrMode runs for both the on and off states here, unlike the aspect
                    // branch, which calls it only while VR is on; the IPD offset and centre gap
                    // are read as integer percentages.
                    OverlayScreen.applyVrMode(screen, vrEnabled, aspectLocked, ((Number) screen.ipdOffsetPct.getValue()).intValue(), ((Number) screen.centerGapPct.getValue()).intValue());
                    MenuOverlayView menuPanel = screen.menuPanel;
                    // Controls visibility follows the menu's visible flag, and a missing menu
                    // counts as hidden.
                    OverlayScreen.updateControlsVisibility(screen, menuPanel != null && menuPanel.visible);
                    screen.showToast(screen.getLocalizedString(vrEnabled ? R.string.vr_enabled : R.string.vr_disabled));
                    return;
                }
                return;
            }
            case 1: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    DvrMediaScreen mediaScreen = ((ControllerHolder) callbacks).controller.mediaListPanel;
                    if (mediaScreen != null) {
                        // Any dialog left from an earlier tap is dismissed and cleared first, so
                        // at most one list dialog is held.
                        Dialog oldDialog = mediaScreen.dialog;
                        if (oldDialog != null) {
                            oldDialog.dismiss();
                        }
                        mediaScreen.dialog = null;
                        Dialog dialog = new Dialog(mediaScreen.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        View content = LayoutInflater.from(mediaScreen.activity).inflate(R.layout.activity_dvr, null);
                        dialog.setContentView(content);
                        TextView countText = (TextView) content.findViewById(R.id.mediaCountText);
                        // The count text starts with a loading message; this and the other views
                        // are kept on mediaScreen so its other methods can reach them.
                        countText.setText(mediaScreen.context.getString(R.string.dvr_media_list_loading));
                        mediaScreen.countText = countText;
                        TextView hintText = (TextView) content.findViewById(R.id.videoPreviewPlaceholder);
                        hintText.setText(mediaScreen.context.getString(R.string.dvr_media_list_hint));
                        mediaScreen.hintText = hintText;
                        TextView refreshButton = (TextView) content.findViewById(R.id.dvrStatus);
                        refreshButton.setText(mediaScreen.context.getString(R.string.common_refresh));
                        // Refresh and close share DvrActionClickListener on the same mediaScreen,
                        // with kind 0 and kind 1 respectively.
                        refreshButton.setOnClickListener(new DvrActionClickListener(mediaScreen, 0));
                        mediaScreen.refreshButton = refreshButton;
                        TextView closeButton = (TextView) content.findViewById(R.id.videoPlaceholder);
                        closeButton.setText(mediaScreen.context.getString(R.string.close));
                        closeButton.setOnClickListener(new DvrActionClickListener(mediaScreen, 1));
                        mediaScreen.closeButton = closeButton;
                        ListView listView = (ListView) content.findViewById(R.id.mediaListView);
                        // The adapter is kept on mediaScreen as well as set on the list view.
                        mediaScreen.adapter = new MediaEntryAdapter(mediaScreen);
                        listView.setAdapter(mediaScreen.adapter);
                        // The dismiss listener is attached before show, so the dialog is never
                        // visible without it.
                        dialog.setOnDismissListener(new DvrDialogDismissListener(mediaScreen));
                        mediaScreen.dialog = dialog;
                        dialog.show();
                        // Loading is launched only after the dialog is shown and all its views and
                        // the adapter are assigned.
                        LaunchersKt.launchRefreshMediaList(mediaScreen);
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    OverlayScreen screen = ((ControllerHolder) callbacks).controller;
                    Context context = screen.hostActivity;
                    String savedLanguage = CompatHelper.getSavedLanguage(context);
                    // Only a saved "zh" switches to "en"; any other value, including an empty or
                    // unrecognised one, switches to "zh".
                    String newLanguage = savedLanguage.equals("zh") ? "en" : "zh";
                    String systemLanguage = CompatHelper.resolveLanguage(CompatHelper.getSystemLanguage());
                    // The chosen language and the resolved system language are stored together,
                    // and apply writes them asynchronously.
                    context.getSharedPreferences("argus_ui_prefs", 0).edit().putString("manual_lang", newLanguage).putString("manual_lang_sys", systemLanguage).apply();
                    // Because the assignment sits inside the argument, screen.context already
                    // holds the new localized context when rebindContext runs.
                    screen.rebindContext(screen.context = CompatHelper.createLocalizedContext(screen.hostActivity, newLanguage));
                    screen.showToast(screen.getLocalizedString(R.string.language_switched));
                    return;
                }
                return;
            }
            case 3: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    OverlayScreen screen = ((ControllerHolder) callbacks).controller;
                    DvrState dvrState = screen.dvrController.getDvrState().getValue();
                    // Recording and waiting for a key frame both count as active, so the tap stops
                    // recording; every other state starts a recording.
                    if (dvrState instanceof DvrState.Recording || Objects.equals(dvrState, DvrState.WaitingKeyFrame.INSTANCE)) {
                        // The result is handled as a boxed kotlin.Result: a Result.Failure carries
                        // the exception, and anything else is the success value.
                        Object stopResult = screen.dvrController.stopRecordingResult();
                        if (!(stopResult instanceof Result.Failure)) {
                            // The success value may be null, in which case the generic saved
                            // message replaces the named one.
                            MediaEntry mediaEntry = (MediaEntry) stopResult;
                            screen.showToast(mediaEntry != null ? screen.getLocalizedString(R.string.toast_recording_saved_named, mediaEntry.getName()) : screen.getLocalizedString(R.string.toast_recording_saved_generic));
                        }
                        Throwable stopError = stopResult instanceof Result.Failure ? ((Result.Failure) stopResult).exception : null;
                        if (stopError != null) {
                            // A null exception message is shown as an empty string.
                            screen.showToast(screen.getLocalizedString(R.string.toast_recording_save_failed, stopError.getMessage() == null ? "" : stopError.getMessage()));
                            return;
                        }
                        return;
                    }
                    Object startResult = screen.dvrController.startRecordingResult();
                    if (!(startResult instanceof Result.Failure)) {
                        screen.showToast(screen.getLocalizedString(R.string.toast_recording_start_success));
                    }
                    Throwable startError = startResult instanceof Result.Failure ? ((Result.Failure) startResult).exception : null;
                    if (startError != null) {
                        screen.showToast(screen.getLocalizedString(R.string.toast_recording_start_failed, startError.getMessage() == null ? "" : startError.getMessage()));
                        return;
                    }
                    return;
                }
                return;
            }
            case 4: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    WebViewPanel webViewPanel = ((ControllerHolder) callbacks).controller.webPanel;
                    if (webViewPanel != null) {
                        View root = webViewPanel.overlayView;
                        if (root != null) {
                            View panelView = webViewPanel.panelView;
                            // Opening proceeds only when the panel view exists and the panel is
                            // not already open; visible is set first, so a second tap is ignored.
                            if (panelView != null && !webViewPanel.visible) {
                                webViewPanel.visible = true;
                                webViewPanel.fitWidth();
                                root.setVisibility(0);
                                View fadeView = webViewPanel.backdropView;
                                if (fadeView != null) {
                                    // The backdrop starts transparent and fades to opaque over 180
                                    // ms.
                                    fadeView.setAlpha(0.0f);
                                }
                                View animatedView = webViewPanel.backdropView;
                                if (animatedView != null) {
                                    ViewPropertyAnimator alpha = animatedView.animate().alpha(1.0f);
                                    if (alpha != null) {
                                        ViewPropertyAnimator duration = alpha.setDuration(100 + 80);
                                        if (duration != null) {
                                            duration.start();
                                        }
                                    }
                                }
                                float startX = panelView.getLayoutParams().width;
                                // The panel starts shifted right by its layout width, with a floor
                                // of 360 px; a width of 500 starts at 500, while a width of 300 or
                                // MATCH_PARENT (-1) starts at 360.
                                panelView.setTranslationX(startX < 360.0f ? 360.0f : startX);
                                // Cancelling any pending animation makes the 220 ms slide to 0
                                // start from the offset just set.
                                panelView.animate().cancel();
                                panelView.animate().translationX(0.0f).setDuration(220L).start();
                                String baseUrl = webViewPanel.buildBaseUrl();
                                // The page is reloaded only when the built base URL differs from
                                // the one last loaded, so reopening with an unchanged URL skips
                                // the reload.
                                if (!Objects.equals(webViewPanel.loadedUrl, baseUrl)) {
                                    webViewPanel.reload();
                                }
                                // The open listener is told TRUE after the slide has started.
                                Function1<Boolean, Unit> openListener = webViewPanel.onOpenChanged;
                                if (openListener != null) {
                                    openListener.invoke(Boolean.TRUE);
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 5: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    OverlayScreen screen = ((ControllerHolder) callbacks).controller;
                    CoroutineScope flowScope = screen.scope;
                    // Without a scope the capture tap does nothing.
                    if (flowScope != null) {
                        LaunchersKt.launchCaptureFrame(flowScope, screen);
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    OverlayScreen screen = ((ControllerHolder) callbacks).controller;
                    CoroutineScope flowScope = screen.scope;
                    if (flowScope != null) {
                        // The mode is lowercased with Locale.US, so a reported "OFF" matches
                        // "off"; for example, "OFF" and "" both give CLEAN, while any other text
                        // gives OFF.
                        String recMode = screen.controlRepository.getTelemetry().getValue().getTxRecMode().toLowerCase(Locale.US);
                        // Recording on the air unit is toggled: any active mode turns it off, otherwise clean recording starts
                        AirSdRecMode airSdRecMode = !recMode.equals("off") && recMode.length() != 0 ? AirSdRecMode.OFF : AirSdRecMode.CLEAN;
                        LaunchersKt.launchSetAirSdRecMode(flowScope, screen, airSdRecMode);
                        return;
                    }
                    return;
                }
                return;
            }
            case 7: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                // Expand needs no listener: it only flips the overlay's own flag and refreshes its
                // expanded layout.
                overlay.expanded = !overlay.expanded;
                overlay.updateExpandedState();
                return;
            }
            case 8: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    ((ControllerHolder) callbacks).controller.toggleVideoStream();
                    return;
                }
                return;
            }
            case 9: {
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    OverlayScreen screen = ((ControllerHolder) callbacks).controller;
                    CoroutineScope flowScope = screen.scope;
                    if (flowScope != null) {
                        // The new takeover state is the negation of the repository value; the OSD
                        // controller is switched at once, before the coroutine sends the same
                        // value on.
                        boolean takeoverEnabled = !((Boolean) screen.controlRepository.getAppOsdTakeoverEnabled().getValue()).booleanValue();
                        screen.osdController.setEnabled(takeoverEnabled);
                        LaunchersKt.launchSetAppOsdTakeover(flowScope, screen, takeoverEnabled);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                // Every kind not matched above, not only 10, lands here and toggles the 16:9
                // aspect lock.
                MenuOverlayView overlay = this.panel;
                overlay.keepAlive();
                OverlayCallbacks callbacks = overlay.listener;
                if (callbacks != null) {
                    OverlayScreen screen = ((ControllerHolder) callbacks).controller;
                    boolean aspectLocked = !((Boolean) screen.lockAspect.getValue()).booleanValue();
                    screen.lockAspect.setValue(Boolean.valueOf(aspectLocked));
                    // The lock is saved to the controller's prefs after the state holder is
                    // updated, using apply.
                    screen.prefs.edit().putBoolean("lock_aspect_16_9", aspectLocked).apply();
                    boolean vrEnabled = ((Boolean) screen.vrModeEnabled.getValue()).booleanValue();
                    screen.updateSurfaceLayout(aspectLocked, vrEnabled);
                    // Because the surface layout just changed, VR parameters are reapplied, but
                    // only while VR is on.
                    if (vrEnabled) {
                        OverlayScreen.applyVrMode(screen, true, aspectLocked, ((Number) screen.ipdOffsetPct.getValue()).intValue(), ((Number) screen.centerGapPct.getValue()).intValue());
                    }
                    screen.showToast(screen.getLocalizedString(aspectLocked ? R.string.aspect_locked : R.string.aspect_fullscreen));
                    return;
                }
                return;
            }
        }
    }
}
