package se.brideria.atak.plugin

import android.graphics.BitmapFactory
import com.atak.plugins.impl.PluginContextProvider
import com.atakmap.android.maps.MapView
import gov.tak.api.plugin.IPlugin
import gov.tak.api.plugin.IServiceController
import gov.tak.api.ui.IHostUIService
import gov.tak.api.ui.Pane
import gov.tak.api.ui.PaneBuilder
import gov.tak.api.ui.ToolbarItem

/**
 * Pluginets startpunkt (namngiven i assets/plugin.xml): ATAK konstruerar den med
 * sin IServiceController och anropar onStart/onStop. onStart skapar och kopplar
 * ihop tjänsterna och lägger en knapp i verktygsfältet; knappen tar en nedladdad
 * webapp i bruk och visar panelen med webappen. onStop river allt.
 */
class FbpPlugin(serviceController: IServiceController) : IPlugin {
    private val pluginContext = serviceController.getService(PluginContextProvider::class.java).pluginContext
    private val ui = serviceController.getService(IHostUIService::class.java)

    private lateinit var transport: CotTransport
    private lateinit var backup: WebAppBackup
    private lateinit var identity: DeviceIdentity
    private lateinit var webappUpdate: WebappUpdate
    private lateinit var sync: SyncManager
    private lateinit var wifiDirect: WifiDirectProbe
    private var host: WebAppHost? = null
    private var pane: Pane? = null
    private var toolbarItem: ToolbarItem? = null

    override fun onStart() {
        val store = FileStore(pluginContext.filesDir)
        transport = CotTransport(MapView.getMapView(), store)
        backup = WebAppBackup(store)
        identity = DeviceIdentity(pluginContext)
        webappUpdate = WebappUpdate(pluginContext.filesDir)
        sync = SyncManager(pluginContext, identity, webappUpdate)
        wifiDirect = WifiDirectProbe(pluginContext, { identity.callsign }, transport::injectReceivedCard)
        transport.unitProvider = { sync.currentUnit() }
        transport.start()
        sync.start()
        wifiDirect.start()
        val icon = pluginContext.assets.open(ICON).use { BitmapFactory.decodeStream(it) }
        toolbarItem = ToolbarItem.Builder(TITLE, icon).setListener { openPanel() }.build()
            .also { ui.addToolbarItem(it) }
    }

    private fun openPanel() {
        // En redan laddad sida visar en nyss aktiverad bundle först när den laddas om;
        // en ny WebAppHost laddar den direkt.
        if (webappUpdate.promoteStagedIfAny()) host?.getWebView()?.reload()
        if (host == null) {
            val h = WebAppHost(pluginContext, transport, backup, identity, sync, wifiDirect, webappUpdate)
            host = h
            pane = PaneBuilder(h.getWebView()).build()
        }
        pane?.let { ui.showPane(it, null) }
    }

    override fun onStop() {
        toolbarItem?.let { ui.removeToolbarItem(it) }
        toolbarItem = null
        pane?.let { ui.closePane(it) }
        pane = null
        host?.destroy()
        host = null
        wifiDirect.stop()
        sync.stop()
        transport.stop()
    }

    companion object {
        private const val TITLE = "Fältjournal"
        private const val ICON = "icon.png"
    }
}
