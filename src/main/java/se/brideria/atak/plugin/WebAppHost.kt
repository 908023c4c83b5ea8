package se.brideria.atak.plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.atakmap.android.maps.MapView

/**
 * Bakar ihop WebView + AssetServer + NativeBridge:
 *
 *  - WebView med JS, domStorage och wide viewport; zoom i vyn är avstängd.
 *  - WebViewClient serverar webappen via [AssetServer] och avvisar externa
 *    länkar; WebChromeClient hanterar kamera-behörigheter och loggar
 *    konsolmeddelanden.
 *  - NativeBridge exponeras som window.Native.
 *  - transport.onChanged/sync.onChanged postar till main-tråden och anropar
 *    window.__fbpOnNativeEvent().
 *  - WebView-debugging slås på i debug-konfigurationen.
 *
 * [destroy] kopplar loss lyssnarna och förstör WebView:n.
 */
class WebAppHost(
    pluginContext: Context,
    private val transport: CotTransport,
    backup: WebAppBackup,
    identity: DeviceIdentity,
    private val sync: SyncManager,
    wifiDirect: WifiDirectProbe,
    /** Ger AssetServer den aktiva webapp-roten, om någon. */
    webappUpdate: WebappUpdate? = null,
) {

    /**
     * The lambda runs on every request, so a newly activated root takes effect without rebuilding
     * the host.
     */
    private val assetServer = AssetServer(pluginContext.assets) { webappUpdate?.activeRoot() }
    /** ATAK-aktivitetens kontext: används för WebView:n, behörigheter och orientering. */
    private val activityContext: Context =
        MapView.getMapView().context
    private val mainHandler = Handler(Looper.getMainLooper())

    private val webView: WebView = WebView(activityContext).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        setBackgroundColor(0xFF080C11.toInt()) // mörk grundfärg i stället för vit under laddning
        if (BuildConfig.DEBUG) {
            // This setting is process-wide, not per view.
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest,
            ): WebResourceResponse? = assetServer.intercept(request)

            // Returning true stops the load. Any host other than the asset host is blocked, and so
            // is a URL with no host, since null never equals the string.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest,
            ): Boolean = request.url.host != "appassets.androidplatform.net" // externa länkar → avvisas
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                handlePermissionRequest(request)
            }

            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                Log.d(TAG, "[console] ${msg.message()} (${msg.sourceId()}:${msg.lineNumber()})")
                return true
            }
        }
        // NativeBridge får applyOrientation för att kunna låsa ATAK-aktivitetens orientering.
        webView.addJavascriptInterface(
            NativeBridge(transport, backup, identity, sync, wifiDirect, ::applyOrientation),
            BRIDGE_NAME,
        )
        // transport/sync meddelar ändringar — posta till main-tråden och väck
        // JS-sidan via window.__fbpOnNativeEvent().
        val nudge: () -> Unit = {
            mainHandler.post {
                // The guard makes a nudge a no-op until the page has defined its handler, so
                // nudges that arrive before load finishes do no harm.
                webView.evaluateJavascript(
                    "window.__fbpOnNativeEvent && window.__fbpOnNativeEvent();", null)
            }
        }
        transport.onChanged = nudge
        sync.onChanged = nudge
        // sync kan köra JS i webappen; det sker alltid på main-tråden.
        sync.postToJs = { js -> mainHandler.post { webView.evaluateJavascript(js, null) } }
        // Load only after the clients and the bridge are installed, so the first page is served by
        // AssetServer and already sees window.Native.
        webView.loadUrl(START_URL)
    }

    fun getWebView(): WebView = webView

    /**
     * Beviljar VIDEO_CAPTURE om CAMERA-behörigheten redan finns; annars nekas
     * begäran, det loggas och behörigheten begärs via ATAK-aktiviteten.
     */
    private fun handlePermissionRequest(request: PermissionRequest) {
        val wantsCamera = request.resources.any { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
        if (!wantsCamera) {
            request.deny() // endast kamera stöds
            return
        }
        if (hasCameraPermission()) {
            // Only video capture is granted, even if the same request also asked for other
            // resources.
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            return
        }
        // CAMERA saknas — logga, begär runtime-behörigheten via ATAK-aktiviteten och neka.
        Log.i(TAG, "CAMERA saknas — begär runtime-behörighet via ATAK-activityn")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activityContext as? Activity)?.requestPermissions(
                arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
        // The request is denied even after asking for CAMERA. The page has to ask again once the
        // user has granted it.
        request.deny()
    }

    /** Webappens orienteringsläge → ATAK-aktivitetens låsning.
     *  setRequestedOrientation körs via main-tråden. */
    private fun applyOrientation(mode: String): Boolean {
        // Returns false when the context is not an Activity or the mode is unknown.
        val act = activityContext as? Activity ?: return false
        val req = when (mode) {
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> return false
        }
        // Bridge calls arrive on the WebView's JavaScript thread, not the UI thread. Returning
        // true means the mode was accepted, not that the orientation has already changed.
        mainHandler.post { act.requestedOrientation = req }
        return true
    }

    /**
     * Below API 23, CAMERA is granted at install, so it counts as held.
     */
    private fun hasCameraPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            activityContext.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Callbacks are cleared first so no new JS calls get posted. The view is then detached before
     * it is destroyed.
     */
    fun destroy() {
        transport.onChanged = null
        sync.onChanged = null
        sync.postToJs = null
        webView.removeJavascriptInterface(BRIDGE_NAME)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    companion object {
        private const val TAG = "FbpWebAppHost"
        private const val CAMERA_PERMISSION_REQUEST = 42017
        private const val START_URL = "https://appassets.androidplatform.net/index.html"
        private const val BRIDGE_NAME = "Native"
    }
}
