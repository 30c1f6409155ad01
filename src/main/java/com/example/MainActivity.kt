/*
 * Hosts one WebView inside a SwipeRefreshLayout, embedded in a Compose screen, and routes the
 * page's loading, errors, downloads, JavaScript dialogs, file chooser and fullscreen video into
 * Compose state fields on the activity. onCreate styles the system bars, starts the network
 * monitor, and registers the result launchers and the download helper before calling setContent.
 * The WebView clients write into the mutableState fields, and BabyCareAppScreen reads those same
 * fields to draw the progress bar, error overlay, dialogs and video container. Back presses go
 * through handleBackNavigation in a fixed priority order. The lifecycle hooks pause and resume the
 * WebView, flush cookies and stop or restart network monitoring.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.config.AppConfig
import com.example.download.DownloadHelper
import com.example.network.NetworkMonitor
import com.example.ui.FileChooserOptionDialog
import com.example.ui.FileChooserRequest
import com.example.ui.JsDialogOverlay
import com.example.ui.JsDialogState
import com.example.ui.OfflineErrorScreen
import com.example.ui.SplashOverlay
import com.example.ui.WebErrorType
import com.example.ui.theme.BabyCareMedicalTheme
import com.example.ui.theme.brandEmerald
import com.example.ui.theme.brandEmeraldLight
import com.example.webview.BabyCareWebChromeClient
import com.example.webview.BabyCareWebViewClient
import com.example.webview.JsBridge
import java.io.File
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * networkMonitor and downloadHelper are set in onCreate, but jsBridge is only set when the
     * AndroidView factory builds the WebView, so reading jsBridge before the first composition
     * would throw.
     */
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var downloadHelper: DownloadHelper
    private lateinit var jsBridge: JsBridge

    /**
     * Assigned at the end of createSwipeRefreshWebView and cleared in onDestroy, so every
     * webView?. call here is a no-op before creation and after destruction.
     */
    private var webView: WebView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Kept so exitFullscreenVideo can tell the WebView that the custom view was dismissed.
     */
    private var customVideoCallback: WebChromeClient.CustomViewCallback? = null

    // ── Compose state shared between Activity callbacks and BabyCareAppScreen ──
    private var loadProgressState   by mutableIntStateOf(0)
    /**
     * Starts true so the 25-second timeout effect arms on the very first composition, before any
     * page callback has arrived.
     */
    private var isLoadingState      by mutableStateOf(true)
    /**
     * Incremented on each onPageStarted and used as a key of the timeout effect, so a new
     * navigation restarts the 25-second timer even though isLoadingState stays true throughout.
     */
    private var pageLoadEpoch       by mutableIntStateOf(0)
    /**
     * NONE hides the error overlay; it is set by onError or the timeout, and cleared by
     * onPageStarted, the retry button or regained connectivity.
     */
    private var errorState          by mutableStateOf(WebErrorType.NONE)
    private var jsDialogState       by mutableStateOf<JsDialogState?>(null)
    /**
     * Holds the WebView's file callback until a result arrives; the code always answers the held
     * callback, with null if need be, before replacing or dropping it.
     */
    private var pendingFileChooser  by mutableStateOf<FileChooserRequest?>(null)
    /**
     * Non-null means fullscreen video is showing; this also blocks swipe-to-refresh and takes
     * priority in back handling.
     */
    private var customVideoView     by mutableStateOf<View?>(null)

    /**
     * Starts at 0, and elapsedRealtime counts from boot, so the first back press at the exit stage
     * normally shows the toast rather than finishing.
     */
    private var lastBackPressedMs = 0L
    /**
     * TakePicture only reports success or failure, so the target Uri is remembered here to be
     * handed back to the page afterwards.
     */
    private var pendingCameraPhotoUri: Uri? = null

    // ── Activity result launchers ──
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Every launcher is registered in onCreate, because registerForActivityResult must run before
     * the activity is started.
     */
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraCaptureLauncher: ActivityResultLauncher<Uri>

    // ════════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ════════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // ── Enable edge-to-edge with icon colors matching the status bar color ──
        // SystemBarStyle.light() gives DARK icons for LIGHT backgrounds.
        // SystemBarStyle.dark()  gives LIGHT icons for DARK backgrounds.
        val barStyle = if (AppConfig.isThemeColorLight) {
            // Light status bar background → icons must be DARK → use light()
            SystemBarStyle.light(
                scrim = AppConfig.statusBarColorInt,
                darkScrim = AppConfig.statusBarColorInt
            )
        } else {
            // Dark status bar background → icons must be LIGHT → use dark()
            SystemBarStyle.dark(AppConfig.statusBarColorInt)
        }
        // Both bars get the same style, so navigation bar icons contrast with the same background
        // colour as the status bar icons.
        enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)

        // Stopped in onStop and started again in onResume.
        networkMonitor = NetworkMonitor(this).also { it.start() }

        registerActivityLaunchers()

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions a
        // download starts without any request.
        downloadHelper = DownloadHelper(
            activity = this,
            onDownloadStarted = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        )
        // Paired with unregister in onDestroy.
        downloadHelper.register()

        setContent {
            BabyCareMedicalTheme { BabyCareAppScreen() }
        }
    }

    private fun registerActivityLaunchers() {
        // The result is ignored, so a download goes ahead whether or not notifications are
        // allowed.
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

        // On denial the pending chooser is cancelled, so the page's file input receives null
        // instead of waiting indefinitely.
        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) launchCameraCapture()
            else {
                Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show()
                cancelPendingFileChooser()
            }
        }

        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = pendingFileChooser?.callback
            // State is cleared before the callback is answered, so the chooser UI leaves the
            // composition even if the page opens a new chooser from inside the callback.
            pendingFileChooser = null
            // A null callback means the chooser was already cancelled, so a late result is
            // dropped.
            if (callback == null) return@registerForActivityResult

            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val uris = mutableListOf<Uri>()
                // Multi-select results arrive in clipData, single picks in data. For example,
                // picking three files gives three clip items and data is ignored; picking one file
                // with no clipData falls through to data.
                result.data!!.clipData?.let { clip ->
                    for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris += it }
                }
                result.data!!.data?.let { single ->
                    if (uris.isEmpty()) uris += single
                }
                // An empty list is sent as null, the same value the page gets for a cancel.
                callback.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
            } else {
                // Cancelled, or OK with no intent data.
                callback.onReceiveValue(null)
            }
        }

        cameraCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success ->
            val callback = pendingFileChooser?.callback
            // Read before both fields are cleared, since the clearing below would otherwise lose
            // the Uri.
            val photoUri = pendingCameraPhotoUri
            pendingFileChooser = null
            pendingCameraPhotoUri = null
            if (callback == null) return@registerForActivityResult
            // A failed or cancelled capture returns null, even though an empty file may already
            // have been created in the cache directory.
            if (success && photoUri != null) callback.onReceiveValue(arrayOf(photoUri))
            else callback.onReceiveValue(null)
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Compose UI root
    // ════════════════════════════════════════════════════════════════════════════

    @Composable
    private fun BabyCareAppScreen() {
        // Local to the composition, so the 2-second splash plays once per composition of this
        // screen.
        var showSplash   by remember { mutableStateOf(true) }
        val isConnected  by networkMonitor.isConnected().collectAsStateWithLifecycle()

        // Dismiss custom splash overlay after 2 seconds
        LaunchedEffect(Unit) { delay(2000); showSplash = false }

        // Auto-retry when internet comes back after an error screen
        LaunchedEffect(isConnected) {
            // Only NETWORK_ERROR retries by itself; HTTP-type errors stay until the user taps
            // retry. This also runs on the first composition with the initial connectivity value.
            if (isConnected && errorState == WebErrorType.NETWORK_ERROR) {
                errorState = WebErrorType.NONE
                webView?.reload()
            }
        }

        // Safety-net timeout: if page stays stuck loading for 25s, check connectivity
        LaunchedEffect(isLoadingState, pageLoadEpoch) {
            // A change to either key cancels the pending delay, so a page that finishes within 25
            // seconds never reaches the check.
            if (!isLoadingState) return@LaunchedEffect
            delay(25_000L)
            // Only loads stuck at low progress are treated as possible network loss. A page at 15%
            // after 25 seconds while offline gets the error screen; a page at 60% keeps loading.
            if (isLoadingState && loadProgressState < 20) {
                // If connectivity is present, nothing changes and the load continues with its
                // spinner.
                if (!networkMonitor.checkCurrentConnectivity()) {
                    errorState = WebErrorType.NETWORK_ERROR
                    isLoadingState = false
                    swipeRefreshLayout?.isRefreshing = false
                }
            }
        }

        // Intercept system Back → WebView back navigation
        BackHandler(enabled = true) { handleBackNavigation() }

        // Root container: brand-colored background behind the system bars, content padded
        // for status bar, nav bar + keyboard (ime) and horizontal display cutout.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(brandEmerald)
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(
                    WindowInsets.navigationBars.union(WindowInsets.ime)
                )
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))
        ) {
            // ── Content layer on a white background ──
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
            ) {
                // ── SwipeRefreshLayout → WebView (full-size) ──
                AndroidView(
                    factory  = { ctx -> createSwipeRefreshWebView(ctx) },
                    modifier = Modifier.fillMaxSize().testTag("webview_container")
                )

                // ── Top progress bar ──
                // Only shown while progress is between 1 and 99%.
                if (isLoadingState && loadProgressState in 1..99 && errorState == WebErrorType.NONE) {
                    // Progress is scaled to 0..1, so 45 draws as 0.45; at 0 and 100 the bar is
                    // hidden entirely.
                    LinearProgressIndicator(
                        progress = { loadProgressState / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.5.dp)
                            .align(Alignment.TopCenter)
                            .testTag("top_progress_bar"),
                        color = brandEmerald,
                        trackColor = brandEmeraldLight
                    )
                }

                // ── Offline / HTTP error overlay ──
                if (errorState != WebErrorType.NONE) {
                    // Drawn over the WebView, which stays composed underneath and keeps its
                    // history.
                    OfflineErrorScreen(
                        errorType = errorState,
                        onRetry = {
                            errorState = WebErrorType.NONE
                            webView?.let { wv ->
                                val currentUrl = wv.url
                                // With no current URL, reload would have no page to repeat, so the
                                // home page is loaded instead.
                                if (currentUrl.isNullOrBlank()) {
                                    wv.loadUrl("https://app-home.example/")
                                } else {
                                    wv.reload()
                                }
                            }
                        }
                    )
                }
            }

            // ── Custom splash overlay (hidden after 2s) ──
            SplashOverlay(visible = showSplash)
        }

        // ── Fullscreen video custom view ──
        customVideoView?.let { view ->
            AndroidView(
                factory  = { ctx ->
                    FrameLayout(ctx).apply {
                        // A View can only have one parent, so the next line detaches the WebView's
                        // custom view from any earlier parent before it is added here; addView
                        // would otherwise throw.
                        setBackgroundColor(android.graphics.Color.BLACK)
                        (view.parent as? ViewGroup)?.removeView(view)
                        addView(view, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ))
                    }
                },
                modifier = Modifier.fillMaxSize().testTag("fullscreen_video_container")
            )
        }

        // ── JS Dialogs (alert / confirm / prompt) ──
        jsDialogState?.let { dialog ->
            JsDialogOverlay(dialogState = dialog, onDismissed = { jsDialogState = null })
        }

        // ── File Chooser ──
        pendingFileChooser?.let { request ->
            if (request.supportsCameraCapture) {
                // Camera-capable requests first ask the user which source to use; both choices and
                // the dismiss path end by answering the callback.
                FileChooserOptionDialog(
                    onPickCamera = { startCameraWithPermissionCheck() },
                    onPickGalleryOrFile = { launchFilePicker(request) },
                    onDismiss = { cancelPendingFileChooser() }
                )
            } else {
                // Keyed on the request, so a recomposition does not relaunch the picker, but a new
                // request does.
                LaunchedEffect(request) { launchFilePicker(request) }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // WebView + SwipeRefreshLayout factory
    // ════════════════════════════════════════════════════════════════════════════

    private fun createSwipeRefreshWebView(ctx: Context): SwipeRefreshLayout {
        val swipeRefresh = SwipeRefreshLayout(ctx).apply {
            setColorSchemeColors(AppConfig.statusBarColorInt)
        }

        val wv = WebView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Hardware layer rendering for the WebView.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The renderer keeps important priority only while the view is visible, because
                // the second argument waives it when the view is hidden.
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            }
            // Overscroll effects appear only when the page content is actually scrollable.
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }

        // ── WebView Settings ──
        wv.settings.apply {
            javaScriptEnabled              = true
            domStorageEnabled              = true
            databaseEnabled                = true
            mediaPlaybackRequiresUserGesture = true
            setSupportZoom(false)
            builtInZoomControls            = false
            displayZoomControls            = false
            // HTTPS pages may not load HTTP subresources.
            mixedContentMode               = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // File and content URL access is switched off both for the page and for file-scheme
            // origins.
            allowFileAccess                = false
            allowContentAccess             = false
            allowFileAccessFromFileURLs    = false
            allowUniversalAccessFromFileURLs = false
            cacheMode                      = WebSettings.LOAD_DEFAULT
            useWideViewPort                = true
            loadWithOverviewMode           = true
            // With multiple windows supported, window.open calls go to the WebChromeClient's
            // onCreateWindow rather than replacing this page.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Cookies — accept first- and third-party cookies
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, which is why it takes wv.
            setAcceptThirdPartyCookies(wv, true)
        }

        // ── Service Worker — permitted without any cache or network interception ──
        runCatching {
            // Any exception while configuring service workers is swallowed by runCatching, and the
            // WebView setup continues without this configuration.
            val swController = ServiceWorkerController.getInstance()
            swController.serviceWorkerWebSettings.apply {
                allowContentAccess   = false
                allowFileAccess      = false
                blockNetworkLoads    = false
            }
            // Return null = pass-through to network (no caching by this app)
            swController.setServiceWorkerClient(object : ServiceWorkerClient() {
                // Returning null lets every service worker request go to the network unchanged.
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? = null
            })
        }

        // Remote inspection through the Chrome devtools is enabled only in debug builds.
        if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true)

        // ── JS Bridge ──
        jsBridge = JsBridge(
            context = this,
            webViewProvider = { webView },
            downloadHelper = downloadHelper
        )
        // Exposed to page scripts as the global object AndroidBridge. The bridge gets the WebView
        // through a lambda because the webView field is only assigned at the end of this factory.
        wv.addJavascriptInterface(jsBridge, JsBridge.BRIDGE_NAME)

        // ── WebViewClient ──
        wv.webViewClient = BabyCareWebViewClient(
            activity      = this,
            jsBridge      = jsBridge,
            onPageStarted  = { _ ->
                isLoadingState = true
                pageLoadEpoch++
                errorState     = WebErrorType.NONE
            },
            onPageFinished = { _ ->
                isLoadingState = false
                swipeRefresh.isRefreshing = false
            },
            onError        = { type ->
                isLoadingState = false
                swipeRefresh.isRefreshing = false
                errorState     = type
            }
        )

        // ── WebChromeClient ──
        wv.webChromeClient = BabyCareWebChromeClient(
            activity     = this,
            getWebView   = { webView },
            onProgress   = { progress ->
                loadProgressState = progress
                if (progress >= 100) {
                    // Progress reaching 100 also ends loading, so the bar and refresh spinner
                    // clear from whichever arrives first, this or onPageFinished; onPageStarted in
                    // turn clears errorState and bumps pageLoadEpoch to restart the timeout.
                    isLoadingState = false
                    swipeRefresh.isRefreshing = false
                }
            },
            onShowCustomView = { view, cb -> enterFullscreenVideo(view, cb) },
            onHideCustomView = { exitFullscreenVideo() },
            onShowFileChooser = { request ->
                pendingFileChooser?.callback?.onReceiveValue(null)
                pendingFileChooser = request
            },
            onJsDialog = { dialog -> jsDialogState = dialog }
        )

        // ── Download Listener ──
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (url.isNullOrBlank()) return@setDownloadListener
            // Blob URLs are handed to a page function, data URLs are decoded by the helper, and
            // every other scheme is enqueued as an HTTP download along with the current page URL.
            when {
                // A blob URL only has meaning inside the page that created it, so the page's own
                // function is called; the && guard makes this do nothing if that function is
                // undefined.
                url.startsWith("blob:", ignoreCase = true) -> {
                    // Blob URLs are handed to the page's window.__androidDownloadBlob function
                    val suggestedName =
                        URLUtil.guessFileName(url, contentDisposition, mimeType).replace("'", "\\'")
                    // Each value goes inside a single-quoted JavaScript string, so single quotes
                    // get a backslash; a name like baby's.pdf becomes baby\'s.pdf. A null mimeType
                    // becomes an empty string.
                    val safeMime = (mimeType ?: "").replace("'", "\\'")
                    val safeUrl  = url.replace("'", "\\'")
                    wv.evaluateJavascript(
                        "window.__androidDownloadBlob && window.__androidDownloadBlob('$safeUrl', '$suggestedName', '$safeMime');",
                        null
                    )
                }
                url.startsWith("data:", ignoreCase = true) -> {
                    // fileName is null, so the helper decides the saved name.
                    downloadHelper.saveBase64Data(url = url, fileName = null, mimeType = mimeType)
                }
                else -> downloadHelper.enqueueHttpDownload(url, userAgent, contentDisposition, mimeType, wv.url)
            }
        }

        // ── SwipeRefreshLayout child scroll callback ──
        swipeRefresh.addView(wv)
        // Returning true tells SwipeRefreshLayout that the child can still scroll up, so a pull
        // only refreshes when the WebView is at its top and no fullscreen video is showing.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            wv.scrollY > 0 || customVideoView != null
        }
        swipeRefresh.setOnRefreshListener {
            // Refresh is refused during fullscreen video by immediately clearing the spinner.
            if (customVideoView != null) {
                swipeRefresh.isRefreshing = false
            } else {
                wv.reload()
            }
        }

        // Assigned only now, so the getWebView lambdas above return null until the factory has
        // finished.
        webView            = wv
        swipeRefreshLayout = swipeRefresh

        // The factory runs when the AndroidView is first created, and this starting load happens
        // there.
        wv.loadUrl("https://app-home.example/")

        return swipeRefresh
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Fullscreen video
    // ════════════════════════════════════════════════════════════════════════════

    private fun enterFullscreenVideo(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second custom view while one is showing is refused at once, so the WebView is not left
        // waiting on it.
        if (customVideoView != null) { callback.onCustomViewHidden(); return }
        customVideoView      = view
        customVideoCallback  = callback
        setSystemBarsVisible(false)
    }

    private fun exitFullscreenVideo() {
        // Both the back handler and onHideCustomView call this, so the guard makes the second call
        // a no-op.
        if (customVideoView == null) return
        // State is cleared before the callback is told, so if that leads back to onHideCustomView,
        // the guard returns early.
        customVideoView         = null
        customVideoCallback?.onCustomViewHidden()
        customVideoCallback     = null
        setSystemBarsVisible(true)
    }

    private fun setSystemBarsVisible(visible: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // While the bars are hidden, a swipe shows them briefly without leaving fullscreen.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (visible) controller.show(WindowInsetsCompat.Type.systemBars())
        else         controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    // ════════════════════════════════════════════════════════════════════════════
    // File chooser helpers
    // ════════════════════════════════════════════════════════════════════════════

    private fun startCameraWithPermissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            launchCameraCapture()
        } else {
            // The result launcher continues with launchCameraCapture if permission is granted, or
            // cancels the chooser if it is denied.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCameraCapture() {
        runCatching {
            // mkdirs does nothing if the directory already exists.
            val photoDir = File(cacheDir, "camera").also { it.mkdirs() }
            // A millisecond timestamp keeps file names distinct across captures.
            val photoFile = File(photoDir, "capture_${System.currentTimeMillis()}.jpg")
            // The authority must match a declared FileProvider, and getUriForFile throws if the
            // file is not covered by its paths; runCatching then cancels the chooser.
            val photoUri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", photoFile
            )
            // Stored before launching, because the result callback reads it back.
            pendingCameraPhotoUri = photoUri
            cameraCaptureLauncher.launch(photoUri)
        }.onFailure { cancelPendingFileChooser() }
    }

    private fun launchFilePicker(request: FileChooserRequest) {
        val accepted = request.acceptTypes
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (accepted.size == 1) accepted[0] else "*/*"
            if (accepted.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accepted)
            if (request.allowMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // If no activity can handle the chooser and launch throws, the page is answered with null.
        runCatching {
            val chooser = Intent.createChooser(intent, getString(R.string.file_chooser_title))
            filePickerLauncher.launch(chooser)
        }.onFailure { cancelPendingFileChooser() }
    }

    private fun cancelPendingFileChooser() {
        // Null tells the WebView the chooser was cancelled, which lets the page open another one.
        pendingFileChooser?.callback?.onReceiveValue(null)
        pendingFileChooser = null
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Back navigation
    // ════════════════════════════════════════════════════════════════════════════

    private fun handleBackNavigation() {
        // Back closes, in this order: fullscreen video, a JS dialog, a pending chooser, then
        // WebView history, and only after all of those does it reach the exit step.
        when {
            customVideoView != null -> exitFullscreenVideo()
            jsDialogState   != null -> {
                // Cancelling the result unblocks the page's waiting alert, confirm or prompt call,
                // as if the dialog had been dismissed.
                jsDialogState?.let { state ->
                    when (state) {
                        is JsDialogState.Alert   -> state.result.cancel()
                        is JsDialogState.Confirm -> state.result.cancel()
                        is JsDialogState.Prompt  -> state.result.cancel()
                    }
                }
                jsDialogState = null
            }
            pendingFileChooser != null -> cancelPendingFileChooser()
            webView?.canGoBack() == true -> webView?.goBack()
            else -> {
                val now = SystemClock.elapsedRealtime()
                // Press at 10000 ms shows the toast; a press at 11500 finishes (1500 ≤ 2000),
                // while one at 12500 shows the toast again and resets the time.
                if (now - lastBackPressedMs <= 2000L) {
                    finish()
                } else {
                    lastBackPressedMs = now
                    Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Lifecycle hooks — flush cookies to persist login sessions
    // ════════════════════════════════════════════════════════════════════════════

    override fun onResume() {
        super.onResume()
        // Resumes the WebView processing that was paused in onPause.
        webView?.onResume()
        // Restart network monitor stopped in onStop
        networkMonitor.start()
    }

    override fun onPause() {
        // Flush cookies to disk so session is saved when user switches apps
        CookieManager.getInstance().flush()
        // Pauses the WebView's processing while the activity is not in the foreground.
        webView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Flush again to cover all exit paths
        CookieManager.getInstance().flush()
        // Paired with start in onResume.
        networkMonitor.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // Unregistered before the WebView goes away.
        downloadHelper.unregister()
        // Loading is stopped before destroy, and the field is then cleared so the ?. calls in
        // callbacks that arrive later do nothing.
        webView?.apply { stopLoading(); destroy() }
        webView = null
        super.onDestroy()
    }
}
