package se.brideria.atak.plugin

import android.Manifest
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.webkit.PermissionRequest
import com.atakmap.android.contact.Contact
import com.atakmap.android.contact.Contacts
import com.atakmap.android.contact.IndividualContact
import com.atakmap.android.cot.importer.CotImporterManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import se.brideria.atak.plugin.example.ExampleHost.Companion.DEVICE_UID
import standin.p2p.P2pHardware
import java.io.File

/** The plug-in as ATAK starts it, driven through window.Native. */
class PluginStartTest : StartedPlugin() {
    private val page = "https://appassets.androidplatform.net/index.html"
    private val storeRoot get() = File(JSONObject(native.getSelfInfo()).getString("storeRoot"))

    @Test
    fun startShowsThePanelWithTheServedPageAndStopUndoesIt() {
        assertEquals(1, CotImporterManager.getInstance().importers.size)
        assertEquals(page, shadowOf(host.webView).lastLoadedUrl)
        val served = host.fetch(page)!!
        assertEquals("text/html", served.mimeType)
        assertTrue(served.data.reader().readText().contains("<h1>Fältjournal</h1>"))
        assertEquals(404, host.fetch("https://appassets.androidplatform.net/missing.js")!!.statusCode)
        assertNull(host.fetch("https://example.org/index.html"))

        host.plugin.onStop()
        assertTrue(CotImporterManager.getInstance().importers.isEmpty())
        assertTrue(host.toolbarItems.isEmpty())
        assertNull(host.shownPane)
    }

    @Test
    fun nativeTellsWhoIAmAndWhoIsThere() {
        Contacts.getInstance().setContacts(listOf(
            IndividualContact("Bravo", "uid-b"),
            IndividualContact("Charlie", "uid-c"),
            IndividualContact("Alfa", DEVICE_UID),
            IndividualContact("All Chat Rooms", "All Chat Rooms"),
            Contact("Group", "uid-g"),
        ))
        val self = JSONObject(native.getSelfInfo())
        assertEquals(DEVICE_UID, self.getString("uid"))
        assertEquals("Alfa", self.getString("callsign"))
        assertFalse(self.getBoolean("loopback"))

        val identity = JSONObject(native.getDeviceIdentity())
        assertEquals(DEVICE_UID, identity.getString("atakUid"))
        assertEquals("Alfa", identity.getString("callsign"))
        assertFalse(identity.getBoolean("enrolled"))

        val contacts = JSONArray(native.getContacts())
        assertEquals(listOf("uid-b", "uid-c"), (0 until contacts.length()).map { contacts.getJSONObject(it).getString("uid") })
        assertEquals("Bravo", contacts.getJSONObject(0).getString("atakCallsign"))

        restart()
        assertEquals(identity.getString("deviceId"), JSONObject(native.getDeviceIdentity()).getString("deviceId"))
    }

    @Test
    fun setOrientationLocksTheAtakActivity() {
        assertTrue(native.setOrientation("landscape"))
        settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        assertTrue(native.setOrientation("auto"))
        settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        assertFalse(native.setOrientation("sideways"))
    }

    private class CameraRequest : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun theCameraIsGrantedOnlyWithCameraPermission() {
        val asked = CameraRequest()
        host.webView.webChromeClient!!.onPermissionRequest(asked)
        assertTrue(asked.denied)
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(host.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val granted = CameraRequest()
        host.webView.webChromeClient!!.onPermissionRequest(granted)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.granted)
    }

    private fun wifiStatus() = JSONObject(native.wifiDirectStatus())

    @Test
    fun wifiDirectFindsPeersConnectsAndCarriesACardToTheInbox() {
        P2pHardware.nearby = listOf(WifiP2pDevice().apply {
            deviceName = "Bravo"; deviceAddress = "02:00:00:00:00:02"; status = WifiP2pDevice.AVAILABLE
        })
        native.wifiDirectSend("""{"card":"no group"}""")
        settle()
        assertEquals("ingen Wi-Fi Direct-grupp bildad", wifiStatus().getString("lastError"))

        native.wifiDirectConnect(null) // no peer known yet: discovery
        settle()
        val peer = JSONArray(native.wifiDirectPeers()).getJSONObject(0)
        assertEquals(listOf("Bravo", "02:00:00:00:00:02", "available"), listOf(peer["name"], peer["address"], peer["status"]))

        native.wifiDirectConnect(null)
        settle()
        assertTrue(wifiStatus().getBoolean("connected"))
        native.wifiDirectSend("""{"card":1}""")
        val card = await { JSONArray(native.takeInbox()).optJSONObject(0) }
        assertEquals("""{"card":1}""", card.getString("payload"))
        assertEquals("Alfa", card.getString("fromCallsign"))

        native.wifiDirectReset()
        settle()
        assertFalse(wifiStatus().getBoolean("connected"))
        shadowOf(host.activity.getSystemService(WifiP2pManager::class.java)).setNextActionFailure(WifiP2pManager.BUSY)
        native.wifiDirectConnect("02:00:00:00:00:02")
        settle()
        assertEquals("connect misslyckades (kod 2)", wifiStatus().getString("lastError"))
    }

    @Test
    fun storedFilesAreEncryptedAndPlainOnesStillRead() {
        assertTrue(native.backupState("""{"keys":{"patient":"Kalle"},"ts":1}"""))
        val written = File(storeRoot, "backup/state-A.json").readText()
        assertFalse(written.contains("Kalle"))
        assertEquals("""{"keys":{"patient":"Kalle"},"ts":1}""", native.restoreState())

        File(storeRoot, "backup/state-B.json").writeText("""{"keys":{"patient":"Plain"},"ts":2}""")
        assertEquals("""{"keys":{"patient":"Plain"},"ts":2}""", native.restoreState())
        File(storeRoot, "backup/state-B.json").writeText(written.dropLast(4) + "AAA=")
        assertEquals("""{"keys":{"patient":"Kalle"},"ts":1}""", native.restoreState())

        val tokenFile = File(host.activity.filesDir, "fbp-sync/device-token")
        tokenFile.writeText("written-before-encryption")
        restart()
        assertTrue(JSONObject(native.getSyncState()).getBoolean("enrolled"))
        assertFalse(tokenFile.readText().contains("written-before-encryption"))
        assertEquals("written-before-encryption", Crypto.decrypt(tokenFile.readText()))
    }

    @Test
    fun thePageLogsThroughNative() {
        native.log("sidan laddad")
        native.log("x".repeat(3000))
        val logged = ShadowLog.getLogsForTag("FbpOverlay").map { it.msg }
        assertEquals("sidan laddad", logged[logged.size - 2])
        assertEquals(2000, logged.last().length)
    }
}
