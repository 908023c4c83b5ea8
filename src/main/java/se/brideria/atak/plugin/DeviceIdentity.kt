package se.brideria.atak.plugin

import android.content.Context
import com.atakmap.android.maps.MapView
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Enhetens identitet mot servern: ett slumpat deviceId som skapas en gång och
 * sparas i pluginets privata filer, plus ATAK-uid och callsign från kartan.
 */
class DeviceIdentity(context: Context) {
    private val idFile = File(context.filesDir, "device-id")

    val deviceId: String =
        idFile.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { idFile.writeText(it) }

    val atakUid: String get() = MapView.getDeviceUid()

    val callsign: String get() = MapView.getMapView().deviceCallsign ?: ""

    @Volatile private var enrolled = false

    fun setEnrolled(value: Boolean) { enrolled = value }

    fun asJson(): String = JSONObject()
        .put("deviceId", deviceId)
        .put("atakUid", atakUid)
        .put("callsign", callsign)
        .put("enrolled", enrolled)
        .toString()
}
