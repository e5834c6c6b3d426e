/*
 * Hosts a full-screen video surface with a transparent OSD surface above it, and in onCreate
 * builds the overlay UI in code, handing each view to an OverlayScreen that owns a coroutine scope
 * for its state collectors. Surface callbacks start and stop the primary stream and attach or
 * detach the OSD renderer as each surface appears and disappears. onStart starts network
 * monitoring and a job that points the telemetry sniffer at the current host and UART ports, and
 * onStop undoes that. onDestroy tears down the views, listeners, web view and scope it added, then
 * stops recording and the primary stream. Hardware keys listed in endpointConfig toggle recording,
 * take a snapshot or switch streams.
 */
package com.selrovex.gcs

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.selrovex.gcs.core.contract.DvrState

import app.ui.compat.CompatHelper

import app.container.AppContainer

import androidx.activity.result.contract.ActivityResultContracts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import results.FilePickerCallback

import app.dvr2.CalibrationResetListener
import app.dvr2.DvrMediaScreen
import app.dvr2.FileChooserChromeClient
import app.dvr2.HudCallback
import app.dvr2.LayoutChangeListener
import app.dvr2.OverlayToggleListener
import app.dvr2.ControllerHolder
import app.dvr2.OverlayScreen
import app.dvr2.PanelClickListener
import app.dvr2.PanelWebViewClient
import app.dvr2.SeekBarListener
import app.dvr2.StatusOverlayView
import app.dvr2.MenuOverlayView
import app.dvr2.WebViewPanel
import app.dvr2.captureFrame
import app.dvr2.observeActiveEndpoint
import app.dvr2.observeTelemetryStates
import app.dvr2.collectPrimaryState
import app.dvr2.observeUiStates

import util.Formats
import util.ViewTask

/**
 * Owns no video or network logic itself. It wires shared objects from AppContainer to views and
 * lifecycle events and releases them again.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned at the very start of onCreate from the application object. Every lifecycle and key
     * method reads it, so none of them may run before that assignment.
     */
    lateinit var appContainer: AppContainer
    @JvmField
    var overlayController: OverlayScreen? = null
    /**
     * Bound in onCreate from the layout and given a transparent, media-overlay Z order there.
     */
    lateinit var osdOverlaySurface: SurfaceView
    /**
     * Its SurfaceHolder callback starts and stops the primary video stream.
     */
    lateinit var primaryVideoSurface: SurfaceView
    /**
     * Holds the sniffer-retargeting collector started in onStart; it is null while the activity is
     * stopped.
     */
    private var telemetryJob: Job? = null

    override fun attachBaseContext(newBase: Context) {
        // Apply saved language before Activity is created
        val savedLocale = CompatHelper.getSavedLanguage(newBase)
        // Strings and layouts resolved through this activity from here on come from the wrapped
        // context, including the overlay labels built in onCreate.
        val localizedContext = CompatHelper.createLocalizedContext(newBase, savedLocale)
        super.attachBaseContext(localizedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the application class is ArgusApp.
        appContainer = (application as ArgusApp).appContainer
        // Must precede the findViewById calls below, which would otherwise return null and fail on
        // the !! checks.
        setContentView(R.layout.activity_main)

        // Enable edge-to-edge
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: use official API
            @Suppress("DEPRECATION")
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            // Below API 30: use legacy systemUiVisibility (deprecated but still works)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or (
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                )
        }

        // Hides status and navigation bars together. With the transient behavior a swipe reveals
        // them briefly, and they hide again without an app call.
        val windowController = WindowInsetsControllerCompat(window, window.decorView)
        windowController.hide(WindowInsetsCompat.Type.systemBars())
        windowController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // The !! fails fast with a NullPointerException if the layout lacks this id.
        primaryVideoSurface = findViewById<SurfaceView>(R.id.video_surface)!!
        osdOverlaySurface = findViewById<SurfaceView>(R.id.osd_overlay_surface)!!

        val overlayContainer = findViewById<FrameLayout>(R.id.overlay_container)!!

        // Initialize Overlay Controller
        val overlay = OverlayScreen(
            this,
            overlayContainer,
            primaryVideoSurface,
            osdOverlaySurface,
            appContainer.endpointConfig,
            appContainer.networkMonitor,
            appContainer.videoPipeline,
            appContainer.dvrRecorder,
            appContainer.osdSurfaceController,
            appContainer.controlRepository
        )
        // The entire build runs only while this flag is false. onDestroy clears it after removing
        // what this block adds.
        if (!overlay.initialized) {
            overlay.initialized = true
            // The SupervisorJob stops one failing collector from cancelling its siblings, and
            // Main.immediate skips redispatch when already on the main thread. This scope is not
            // tied to the lifecycle, so onDestroy must cancel it explicitly.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            overlay.scope = scope

            // Full-screen layer that catches taps outside the panels
            val touchShield = View(this)
            // Being clickable, it consumes taps that would otherwise reach the surfaces
            // underneath. It is added first, so every view added later draws above it and gets
            // touches before it does.
            touchShield.isClickable = true
            touchShield.isFocusable = false
            // The same listener class serves the banner action. The two uses differ only in the
            // integer passed: 0 here, 1 there.
            touchShield.setOnClickListener(OverlayToggleListener(overlay, 0))
            overlayContainer.addView(
                touchShield,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            overlay.touchShield = touchShield

            // Added second, so it sits above the touch shield and below the banner and panels.
            val statusOverlay = StatusOverlayView(this)
            overlayContainer.addView(
                statusOverlay,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            overlay.telemetryPanel = statusOverlay

            // Bottom banner with a message and an action button
            val banner = LinearLayout(this)
            banner.orientation = LinearLayout.HORIZONTAL
            banner.gravity = Gravity.CENTER_VERTICAL
            banner.setBackgroundResource(R.drawable.bg_banner)
            banner.setPadding(overlay.dp(12), overlay.dp(6), overlay.dp(8), overlay.dp(6))
            // Starts hidden and takes no layout space until something else shows it.
            banner.visibility = View.GONE
            val bannerText = TextView(this)
            bannerText.text = overlay.string(R.string.gs_waiting_video)
            bannerText.setTextColor(ContextCompat.getColor(this, R.color.ui_label))
            bannerText.textSize = 12f
            // Kept on the overlay so the message can be changed after this setup.
            overlay.gsStatusText = bannerText
            banner.addView(bannerText)
            val bannerAction = TextView(this)
            bannerAction.text = overlay.string(R.string.gs_bind_here)
            bannerAction.setTextColor(ContextCompat.getColor(this, R.color.ui_accent))
            bannerAction.textSize = 11f
            bannerAction.setBackgroundResource(R.drawable.bg_banner_action)
            bannerAction.setPadding(overlay.dp(10), overlay.dp(4), overlay.dp(10), overlay.dp(4))
            bannerAction.isClickable = true
            bannerAction.isFocusable = true
            bannerAction.setOnClickListener(OverlayToggleListener(overlay, 1))
            overlay.bannerAction = bannerAction
            val bannerActionParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            bannerActionParams.marginStart = overlay.dp(10)
            banner.addView(bannerAction, bannerActionParams)
            val bannerParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            bannerParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // Both the banner and the adjustment panel sit at bottom centre. The 64dp margin
            // against the panel's 12dp keeps the banner above the panel when both are visible.
            bannerParams.bottomMargin = overlay.dp(64)
            overlayContainer.addView(banner, bannerParams)
            overlay.gsStatusRow = banner

            val menuPanel = MenuOverlayView(this)
            // onDestroy nulls both of these before removing the menu view.
            menuPanel.listener = ControllerHolder(overlay)
            menuPanel.onVisibilityChanged = HudCallback(overlay, 0)
            val menuParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            menuParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            overlayContainer.addView(menuPanel, menuParams)
            overlay.menuPanel = menuPanel

            // Adjustment panel with two slider rows
            val accentColor = ContextCompat.getColor(this, R.color.ui_accent)
            val labelColor = ContextCompat.getColor(this, R.color.ui_label)
            val adjustPanel = LinearLayout(this)
            adjustPanel.orientation = LinearLayout.VERTICAL
            adjustPanel.setBackgroundResource(R.drawable.bg_calib_panel)
            adjustPanel.setPadding(overlay.dp(14), overlay.dp(8), overlay.dp(12), overlay.dp(8))
            // Starts hidden. Being clickable, taps on its background are consumed here instead of
            // falling through to the touch shield.
            adjustPanel.visibility = View.GONE
            adjustPanel.isClickable = true

            val ipdRow = LinearLayout(this)
            ipdRow.orientation = LinearLayout.HORIZONTAL
            ipdRow.gravity = Gravity.CENTER_VERTICAL
            val ipdLabel = TextView(this)
            ipdLabel.text = overlay.string(R.string.vr_ipd)
            ipdLabel.setTextColor(labelColor)
            ipdLabel.textSize = 11f
            val boldTypeface = Typeface.DEFAULT_BOLD
            ipdLabel.typeface = boldTypeface
            ipdLabel.minWidth = overlay.dp(28)
            overlay.ipdLabel = ipdLabel
            ipdRow.addView(ipdLabel)
            // Read once for the initial thumb and text. Later changes are shown through the seek
            // bar listener.
            val offset = overlay.ipdOffsetPct.value
            val ipdText = TextView(this)
            ipdText.text = Formats.signed(offset)
            ipdText.setTextColor(accentColor)
            ipdText.textSize = 11f
            val monoTypeface = Typeface.MONOSPACE
            ipdText.typeface = monoTypeface
            ipdText.minWidth = overlay.dp(38)
            ipdText.gravity = Gravity.END
            // Offset range is -15..15, mapped onto 0..30
            val ipdBar = SeekBar(this)
            ipdBar.max = 30
            // For example, an offset of -4 puts the thumb at 11. A stored offset outside -15..15
            // is clamped by the SeekBar to an end, while ipdText still shows the unclamped value.
            ipdBar.progress = offset + 15
            ipdBar.thumbTintList = ColorStateList.valueOf(accentColor)
            ipdBar.progressTintList = ColorStateList.valueOf(accentColor)
            // The listener gets the value text so it can relabel it. The integer is what tells the
            // shared class which slider it serves: 1 here, 0 for the gap bar.
            ipdBar.setOnSeekBarChangeListener(SeekBarListener(overlay, ipdText, 1))
            // Both bars get the same fixed 185dp width, so their scales line up.
            val ipdBarParams = LinearLayout.LayoutParams(overlay.dp(185), ViewGroup.LayoutParams.WRAP_CONTENT)
            ipdBarParams.marginStart = overlay.dp(8)
            ipdBarParams.marginEnd = overlay.dp(6)
            ipdRow.addView(ipdBar, ipdBarParams)
            ipdRow.addView(ipdText)

            val gapRow = LinearLayout(this)
            gapRow.orientation = LinearLayout.HORIZONTAL
            gapRow.gravity = Gravity.CENTER_VERTICAL
            val gapLabel = TextView(this)
            gapLabel.text = overlay.string(R.string.vr_gap)
            gapLabel.setTextColor(labelColor)
            gapLabel.textSize = 11f
            gapLabel.typeface = boldTypeface
            gapLabel.minWidth = overlay.dp(28)
            overlay.gapLabel = gapLabel
            gapRow.addView(gapLabel)
            val percent = overlay.centerGapPct.value
            val gapText = TextView(this)
            gapText.text = "$percent%"
            gapText.setTextColor(accentColor)
            gapText.textSize = 11f
            gapText.typeface = monoTypeface
            gapText.minWidth = overlay.dp(38)
            gapText.gravity = Gravity.END
            val gapBar = SeekBar(this)
            // Unlike the IPD bar, progress equals the percentage directly, covering 0..12. A
            // value of 7 shows as "7%".
            gapBar.max = 12
            // A stored percentage outside 0..12 is clamped by the SeekBar, while gapText above
            // keeps the raw number.
            gapBar.progress = percent
            gapBar.thumbTintList = ColorStateList.valueOf(accentColor)
            gapBar.progressTintList = ColorStateList.valueOf(accentColor)
            gapBar.setOnSeekBarChangeListener(SeekBarListener(overlay, gapText, 0))
            val gapBarParams = LinearLayout.LayoutParams(overlay.dp(185), ViewGroup.LayoutParams.WRAP_CONTENT)
            gapBarParams.marginStart = overlay.dp(8)
            gapBarParams.marginEnd = overlay.dp(6)
            gapRow.addView(gapBar, gapBarParams)
            gapRow.addView(gapText)

            val resetButton = TextView(this)
            resetButton.text = overlay.string(R.string.vr_reset)
            resetButton.setTextColor(labelColor)
            resetButton.textSize = 11f
            resetButton.setBackgroundResource(R.drawable.bg_small_button)
            resetButton.setPadding(overlay.dp(8), overlay.dp(3), overlay.dp(8), overlay.dp(3))
            resetButton.isClickable = true
            resetButton.isFocusable = true
            // The listener holds both bars so a reset can move both thumbs as well as the overlay
            // values.
            resetButton.setOnClickListener(CalibrationResetListener(ipdBar, gapBar, overlay))
            overlay.resetButton = resetButton
            val resetParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            resetParams.marginStart = overlay.dp(8)
            // The reset button ends the IPD row, after the value text, so both rows stay the
            // same width up to the sliders.
            ipdRow.addView(resetButton, resetParams)
            adjustPanel.addView(ipdRow)
            val gapRowParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Adds a 4dp gap between the IPD row and the gap row.
            gapRowParams.topMargin = overlay.dp(4)
            adjustPanel.addView(gapRow, gapRowParams)
            val adjustPanelParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            adjustPanelParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            adjustPanelParams.bottomMargin = overlay.dp(12)
            overlayContainer.addView(adjustPanel, adjustPanelParams)
            overlay.adjustPanel = adjustPanel

            // Web panel used for the OTA picker
            val webPanel = WebViewPanel(this, overlayContainer, HudCallback(overlay, 1), HudCallback(overlay, 2))
            // Inflating and wiring happen only when the panel has no view yet, so a panel that
            // already owns one keeps it unchanged.
            if (webPanel.overlayView == null) {
                // Inflated without attaching, then added with explicit match-parent params that
                // replace any from the XML root.
                val root = LayoutInflater.from(this).inflate(R.layout.web_panel, overlayContainer, false)
                overlayContainer.addView(
                    root,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                webPanel.overlayView = root
                webPanel.closeButton = root.findViewById(R.id.closeButton)
                webPanel.panelView = root.findViewById(R.id.contentLayout)
                webPanel.titleText = root.findViewById(R.id.titleText)
                webPanel.versionText = root.findViewById(R.id.versionText)
                webPanel.fileButton = root.findViewById(R.id.fileButton)
                webPanel.refreshButton = root.findViewById(R.id.refreshButton)
                webPanel.cancelButton = root.findViewById(R.id.cancelButton)
                webPanel.installButton = root.findViewById(R.id.installButton)
                webPanel.progressBar = root.findViewById(R.id.progressBar)
                webPanel.webView = root.findViewById(R.id.webView)
                webPanel.errorView = root.findViewById(R.id.errorView)
                webPanel.errorText = root.findViewById(R.id.errorText)
                // Runs only after every view field is bound, and before the picker and web view
                // are configured.
                webPanel.resetState()
                // Any earlier registration is released before it is replaced. This register
                // overload takes no LifecycleOwner, so it stays registered until unregister is
                // called, which onDestroy does.
                webPanel.filePicker?.unregister()
                webPanel.filePicker = activityResultRegistry.register(
                    "argus_ota_picker",
                    ActivityResultContracts.OpenDocument(),
                    FilePickerCallback(webPanel)
                )
                val webView = webPanel.webView
                if (webView != null) {
                    webView.setBackgroundColor(-16052976)
                    val settings = webView.settings
                    // JavaScript and DOM storage are on, and LOAD_NO_CACHE sends every load to the
                    // network. File access is off, while content access stays on.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.allowFileAccess = false
                    settings.allowContentAccess = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.builtInZoomControls = false
                    settings.displayZoomControls = false
                    // Both clients receive the panel, so page events and file-chooser requests are
                    // routed back to it.
                    webView.webViewClient = PanelWebViewClient(webPanel)
                    webView.webChromeClient = FileChooserChromeClient(webPanel)
                }
                // One listener class serves all five buttons, distinguished by the codes 0 to 4.
                webPanel.closeButton?.setOnClickListener(PanelClickListener(webPanel, 0))
                webPanel.cancelButton?.setOnClickListener(PanelClickListener(webPanel, 1))
                webPanel.refreshButton?.setOnClickListener(PanelClickListener(webPanel, 2))
                webPanel.installButton?.setOnClickListener(PanelClickListener(webPanel, 3))
                webPanel.fileButton?.setOnClickListener(PanelClickListener(webPanel, 4))
                webPanel.versionText?.text = webPanel.addressLabel()
            }
            overlay.webPanel = webPanel
            // It shares the overlay scope, so cancelling that scope in onDestroy also ends
            // coroutines it launches there.
            overlay.mediaListPanel = DvrMediaScreen(this, appContainer.dvrRecorder, scope)
            // Called only after every panel field above is set.
            overlay.applyMode(overlay.mode)
            // Enables or disables the OSD renderer from the configured default before its surface
            // exists.
            appContainer.osdSurfaceController.setEnabled(appContainer.endpointConfig.appTakeoverOsdDefault)
            val layoutListener = LayoutChangeListener(overlay)
            overlayContainer.addOnLayoutChangeListener(layoutListener)
            // Stored so onDestroy can remove this exact listener instance.
            overlay.layoutListener = layoutListener
            // Posted, so it runs on the main thread after onCreate has returned instead of during
            // it.
            overlayContainer.post(ViewTask(4, overlay))
            // Each observer runs in its own coroutine, so a failure in one leaves the other three
            // running under the SupervisorJob.
            scope.launch { overlay.observeActiveEndpoint() }
            scope.launch { overlay.observeTelemetryStates() }
            scope.launch { overlay.observeUiStates() }
            // This observer gets the scope itself so it can launch further coroutines that
            // onDestroy cancels with the rest.
            scope.launch { overlay.collectPrimaryState(scope) }
        }
        // Assigned outside the guard, so it is set even when the build block was skipped.
        overlayController = overlay

        // The media-overlay Z order places this surface above the video surface but below the
        // window's views. The transparent format lets the video show through wherever the OSD
        // draws nothing.
        osdOverlaySurface.setZOrderMediaOverlay(true)
        osdOverlaySurface.holder.setFormat(PixelFormat.TRANSPARENT)

        primaryVideoSurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The port comes from the current value of useSecondaryStream. The call does
                // nothing while overlayController is null.
                overlayController?.let { it.videoPipeline.startPrimary(it.selectVideoPort(it.useSecondaryStream.value), primaryVideoSurface, null) }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The surface is destroyed when the activity leaves the screen, so the stream
                // stops here and restarts in surfaceCreated when the surface returns.
                appContainer.videoPipeline.stopPrimary()
            }
        })
        osdOverlaySurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Attachment follows the surface lifetime, not the activity lifetime.
                appContainer.osdSurfaceController.attachSurface(osdOverlaySurface)
            }

            // Size changes reach the renderer through its own surface callback.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // onDestroy also calls detachSurface, so this may run twice for one surface.
                appContainer.osdSurfaceController.detachSurface()
            }
        })

        // Let the overlay handle back presses first
        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(true) {
                // The overlay gets the first chance, and a true result consumes the press.
                // Otherwise this callback disables itself and re-dispatches so the next handler or
                // default behavior runs. Without that, onBackPressed would call this callback
                // again endlessly. It is re-enabled afterwards for the next press.
                override fun handleOnBackPressed() {
                    if (overlayController?.handleBackPressed() == true) return
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        )
        // This bound reference keeps dvrRecorder reachable from the videoPipeline until onDestroy
        // clears it.
        appContainer.videoPipeline.rawAccessUnitTap = appContainer.dvrRecorder::onAccessUnit
        // Gives the OSD renderer the sniffer's snapshot as its telemetry source.
        appContainer.osdSurfaceController.bindTelemetry(appContainer.sniffer.snapshot)
    }

    override fun onDestroy() {
        // Overlay teardown comes first, then recording, the video tap, the stream and the OSD
        // surface are released.
        super.onDestroy()
        val overlay = overlayController
        // Mirrors the guard in onCreate, so teardown runs only for an overlay that was built and
        // not yet torn down.
        if (overlay != null && overlay.initialized) {
            overlay.initialized = false
            val layoutListener = overlay.layoutListener
            val container = overlay.overlayContainer
            if (layoutListener != null) {
                container.removeOnLayoutChangeListener(layoutListener)
            }
            overlay.layoutListener = null
            // Cancelled on its own before the scope is cancelled.
            overlay.statusPollJob?.cancel()
            overlay.statusPollJob = null
            // Ends the four observers launched in onCreate and any other work started in this
            // scope.
            overlay.scope?.cancel()
            overlay.scope = null
            val mediaScreen = overlay.mediaListPanel
            if (mediaScreen != null) {
                // Dismissed so no dialog outlives the activity window.
                mediaScreen.dialog?.dismiss()
                mediaScreen.dialog = null
            }
            overlay.mediaListPanel = null
            val webPanel = overlay.webPanel
            if (webPanel != null) {
                // Ends any file-chooser request still waiting for a result.
                webPanel.cancelFileChooser()
                // Required for the lifecycle-less registration made in onCreate, which is not
                // released automatically.
                webPanel.filePicker?.unregister()
                webPanel.filePicker = null
                val webView = webPanel.webView
                if (webView != null) {
                    // Loading stops and the chrome client is dropped before the blank page and
                    // destroy. destroy comes last because the WebView cannot be used after it.
                    webView.stopLoading()
                    webView.webChromeClient = null
                    webView.loadUrl("about:blank")
                    webView.removeAllViews()
                    webView.destroy()
                }
                webPanel.webView = null
                val root = webPanel.overlayView
                if (root != null) {
                    // Removed from the panel's own host container, which was passed in as
                    // overlayContainer.
                    webPanel.hostContainer.removeView(root)
                }
                webPanel.overlayView = null
                webPanel.closeButton = null
                webPanel.panelView = null
                webPanel.titleText = null
                webPanel.versionText = null
                webPanel.fileButton = null
                webPanel.refreshButton = null
                webPanel.cancelButton = null
                webPanel.installButton = null
                webPanel.progressBar = null
                webPanel.errorView = null
                webPanel.errorText = null
                // Transient page and selection state is cleared with the views.
                webPanel.pendingUrl = null
                webPanel.pageLoaded = false
                webPanel.selectedFile = null
            }
            overlay.webPanel = null
            val menuPanel = overlay.menuPanel
            if (menuPanel != null) {
                // A pending hide and any running animation are cancelled, so neither runs against
                // a view that is about to be removed.
                menuPanel.removeCallbacks(menuPanel.hideRunnable)
                menuPanel.animate().cancel()
                menuPanel.listener = null
                menuPanel.onVisibilityChanged = null
                container.removeView(menuPanel)
            }
            overlay.menuPanel = null
            val adjustPanel = overlay.adjustPanel
            if (adjustPanel != null) {
                container.removeView(adjustPanel)
            }
            overlay.adjustPanel = null
            overlay.ipdLabel = null
            overlay.gapLabel = null
            overlay.resetButton = null
            // Interaction flags are reset, so a rebuilt overlay starts with no panel open and no
            // drag in progress.
            overlay.webPanelOpen = false
            overlay.sliderDragging = false
            val banner = overlay.gsStatusRow
            if (banner != null) {
                container.removeView(banner)
            }
            overlay.gsStatusRow = null
            overlay.gsStatusText = null
            overlay.bannerAction = null
            val statusOverlay = overlay.telemetryPanel
            if (statusOverlay != null) {
                container.removeView(statusOverlay)
            }
            overlay.telemetryPanel = null
            val touchShield = overlay.touchShield
            if (touchShield != null) {
                container.removeView(touchShield)
            }
            overlay.touchShield = null
            overlay.reboundHost = null
        }
        // Cleared whether or not the guard ran, so the surface, back and key handlers become
        // no-ops.
        overlayController = null
        // Recording stops before the tap that feeds the recorder is detached.
        appContainer.dvrRecorder.stopRecording()
        // The tap is detached before the primary stream is stopped.
        appContainer.videoPipeline.rawAccessUnitTap = null
        // Stopped here as well as in surfaceDestroyed, so the stream ends even if that callback
        // has not run.
        appContainer.videoPipeline.stopPrimary()
        appContainer.osdSurfaceController.detachSurface()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val config = appContainer.endpointConfig
        // The key sets are checked in this order, so a key code listed in more than one set only
        // takes its first matching branch.
        return when {
            config.keyCodeToggleDvr.contains(keyCode) -> {
                val current = appContainer.dvrRecorder.state.value
                // Recording is a type checked with is, and WaitingKeyFrame is compared by
                // equality. For example, a press while waiting for a key frame stops recording,
                // and any other state starts it.
                val isHeld = current is DvrState.Recording || current == DvrState.WaitingKeyFrame
                if (isHeld) appContainer.dvrRecorder.stopRecording() else appContainer.dvrRecorder.startRecording()
                true
            }

            config.keyCodeSnapshot.contains(keyCode) -> {
                // lifecycleScope cancels the capture if the activity is destroyed first.
                lifecycleScope.launch {
                    takeSnapshot(this@MainActivity)
                }
                // Returning true consumes the key, so no default handling follows.
                true
            }

            config.keyCodeSwitchStream.contains(keyCode) -> {
                overlayController?.toggleVideoStream()
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    /** Captures the current video frame, with the OSD while it is enabled, through the overlay. */
    private suspend fun takeSnapshot(activity: MainActivity) {
        activity.overlayController?.captureFrame()
    }

    override fun onStart() {
        super.onStart()
        // Started before bindEndpoint reads activeEndpoint from it.
        appContainer.networkMonitor.start(appContainer.endpointConfig)
        appContainer.controlRepository.bindEndpoint(appContainer.networkMonitor.activeEndpoint)
        // Any previous job is cancelled first, so two collectors never drive the sniffer at once.
        telemetryJob?.cancel()
        // The overlay panels are fed by the collectors launched in onCreate. This job points the
        // FC sniffer at the ground station's UART bridges, following host and port changes.
        telemetryJob = lifecycleScope.launch {
            val config = appContainer.endpointConfig
            // Ports the station does not report fall back to the configured defaults.
            val ports = appContainer.controlRepository.telemetry.map { t ->
                listOf(
                    if (t.uart1TcpPort > 0) t.uart1TcpPort else config.defaultUart1Port,
                    if (t.uart2TcpPort > 0) t.uart2TcpPort else config.defaultUart2Port,
                )
            }
            // combine emits only after both flows have produced a value, then again on each change
            // to either. distinctUntilChanged compares the host-and-ports pair, so a new emission
            // with the same host and ports does not restart sniffing.
            combine(appContainer.networkMonitor.activeEndpoint, ports) { endpoint, list -> endpoint.gsHost to list }
                .distinctUntilChanged()
                .collect { (host, list) -> appContainer.sniffer.startAutoSniff(host, list) }
        }
    }

    /**
     * Mirrors onStart. Telemetry collection stops first, and the networkMonitor, started first, is stopped
     * last.
     */
    override fun onStop() {
        super.onStop()
        telemetryJob?.cancel()
        telemetryJob = null
        // The sniffer stops only after its collector is cancelled, so a late emission cannot
        // restart it.
        appContainer.sniffer.stop()
        appContainer.controlRepository.stop()
        appContainer.networkMonitor.stop()
    }
}
