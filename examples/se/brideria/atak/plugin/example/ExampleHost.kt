package se.brideria.atak.plugin.example

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.atak.plugins.impl.PluginContextProvider
import com.atakmap.android.contact.Contacts
import com.atakmap.android.cot.CotMapComponent
import com.atakmap.android.maps.MapView
import com.atakmap.android.util.NotificationUtil
import com.atakmap.coremap.filesystem.FileSystemUtils
import gov.tak.api.plugin.IServiceController
import gov.tak.api.ui.IHostUIService
import gov.tak.api.ui.IPaneLifecycleListener
import gov.tak.api.ui.Pane
import gov.tak.api.ui.ToolbarItem
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.brideria.atak.plugin.FbpPlugin
import se.brideria.atak.plugin.NativeBridge
import standin.keystore.AndroidKeyStoreStandIn

/**
 * ATAK's part, and no more, under Robolectric: the map activity, the map, and a service
 * controller handing the plug-in its context and a UI service that keeps the toolbar items and
 * the pane on show. ATAK constructs the plug-in the same way: FbpPlugin(serviceController).
 */
class ExampleHost private constructor(val activity: Activity) :
    IServiceController, IHostUIService, PluginContextProvider {

    val mapView = MapView(activity).apply { deviceCallsign = "Alfa" }
    val toolbarItems = mutableListOf<ToolbarItem>()
    var shownPane: Pane? = null
    val plugin = FbpPlugin(this)

    override fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(this)!!
    override fun getPluginContext(): Context = activity.applicationContext
    override fun addToolbarItem(item: ToolbarItem) { toolbarItems += item }
    override fun removeToolbarItem(item: ToolbarItem) { toolbarItems -= item }
    override fun showPane(pane: Pane, listener: IPaneLifecycleListener?) { shownPane = pane }
    override fun closePane(pane: Pane) { if (shownPane == pane) shownPane = null }

    /** A tap on the plug-in's toolbar item. */
    fun tap() = toolbarItems.single().let { it.listener.onClick(it) }

    val webView: WebView get() = shownPane!!.view as WebView

    /** What the page sees as window.Native. */
    val native: NativeBridge get() = shadowOf(webView).getJavascriptInterface("Native") as NativeBridge

    /** What the page gets for [url]: the WebView asks its client, as it does for every request. */
    fun fetch(url: String): WebResourceResponse? = webView.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    companion object {
        const val DEVICE_UID = "ANDROID-0001"

        /** A fresh device: key store, data folder, uid, empty contact list and network. */
        fun create(): ExampleHost {
            AndroidKeyStoreStandIn.install()
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            FileSystemUtils.setRoot(activity.getDir("atak", Context.MODE_PRIVATE))
            MapView.setDeviceUid(DEVICE_UID)
            Contacts.getInstance().setContacts(emptyList())
            CotMapComponent.getExternalDispatcher().sent.clear()
            NotificationUtil.getInstance().posted.clear()
            return ExampleHost(activity)
        }
    }
}
