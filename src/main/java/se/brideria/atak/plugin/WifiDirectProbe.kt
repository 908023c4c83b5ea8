package se.brideria.atak.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Patientkort över Wi-Fi Direct. Följer P2P-läget, peers och anslutningen via
 * broadcasts; ett kort skickas som en JSON-rad ({from, payload}) över TCP på
 * [PORT] till andra änden av den bildade gruppen, och ett mottaget kort lämnas
 * till [onCard] (CotTransport.injectReceivedCard). Fel syns i [statusJson].
 */
class WifiDirectProbe(
    private val context: Context,
    private val selfName: () -> String,
    private val onCard: (payload: String, senderName: String) -> Unit,
) {
    private val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    private var channel: WifiP2pManager.Channel? = null
    private var server: ServerSocket? = null

    @Volatile private var enabled = false
    @Volatile private var info: WifiP2pInfo? = null
    @Volatile private var peers: List<WifiP2pDevice> = emptyList()
    @Volatile private var lastError: String? = null
    /** Gruppägaren känner inte klientens adress förrän ett kort kommit därifrån. */
    @Volatile private var lastSender: InetAddress? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> enabled =
                    intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> channel?.let { ch ->
                    manager?.requestPeers(ch) { list -> peers = list?.deviceList?.toList().orEmpty() }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> channel?.let { ch ->
                    manager?.requestConnectionInfo(ch) { info = it }
                }
            }
        }
    }

    fun start() {
        val m = manager ?: return
        channel = m.initialize(context, Looper.getMainLooper(), null)
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        })
        try {
            val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
            server = ss
            Thread({ serve(ss) }, "FbpWifiDirect").apply { isDaemon = true }.start()
        } catch (e: IOException) {
            lastError = "kan inte lyssna på port $PORT: ${e.message}"
        }
    }

    fun stop() {
        if (channel == null) return
        context.unregisterReceiver(receiver)
        try { server?.close() } catch (_: IOException) {}
        server = null
        channel = null
    }

    private fun serve(ss: ServerSocket) {
        while (!ss.isClosed) {
            try {
                ss.accept().use { s ->
                    lastSender = s.inetAddress
                    val line = s.getInputStream().bufferedReader(Charsets.UTF_8).readLine() ?: return@use
                    val msg = JSONObject(line)
                    onCard(msg.optString("payload"), msg.optString("from"))
                }
            } catch (e: Exception) {
                if (!ss.isClosed) Log.w(TAG, "mottagning misslyckades", e)
            }
        }
    }

    fun statusJson(): String = JSONObject()
        .put("p2pAvailable", channel != null)
        .put("p2pEnabled", enabled)
        .put("connected", info?.groupFormed == true)
        .put("groupOwner", info?.isGroupOwner == true)
        .put("peerCount", peers.size)
        .put("lastError", lastError ?: JSONObject.NULL)
        .toString()

    fun peersJson(): String = JSONArray().apply {
        for (p in peers) {
            put(JSONObject().put("name", p.deviceName).put("address", p.deviceAddress)
                .put("status", STATUS_NAMES.getOrElse(p.status) { "unknown" }))
        }
    }.toString()

    fun connect(address: String) {
        val ch = channel ?: return
        manager?.connect(ch, WifiP2pConfig().apply { deviceAddress = address }, result("connect"))
    }

    /** Ansluter till första kända peer; finns ingen startas en sökning. */
    fun connectFirst() {
        val first = peers.firstOrNull()
        if (first != null) connect(first.deviceAddress) else discover()
    }

    fun disconnect() {
        val ch = channel ?: return
        manager?.removeGroup(ch, result("removeGroup"))
        info = null
    }

    /** Avbryt, lämna gruppen, glöm peers och sök på nytt. */
    fun reset() {
        val ch = channel ?: return
        manager?.cancelConnect(ch, null)
        manager?.removeGroup(ch, null)
        info = null
        peers = emptyList()
        discover()
    }

    private fun discover() {
        val ch = channel ?: return
        manager?.discoverPeers(ch, result("discoverPeers"))
    }

    /** Skicka kortet till andra änden av gruppen; gruppläget frågas efter först. */
    fun sendCard(payload: String) {
        val ch = channel ?: return
        manager?.requestConnectionInfo(ch) { i ->
            info = i
            val to = when {
                i == null || !i.groupFormed -> { lastError = "ingen Wi-Fi Direct-grupp bildad"; return@requestConnectionInfo }
                i.isGroupOwner -> lastSender ?: run { lastError = "klientens adress är okänd"; return@requestConnectionInfo }
                else -> i.groupOwnerAddress
            }
            val line = JSONObject().put("from", selfName()).put("payload", payload).toString() + "\n"
            Thread({
                try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(to, PORT), CONNECT_TIMEOUT_MS)
                        s.getOutputStream().write(line.toByteArray(Charsets.UTF_8))
                    }
                    lastError = null
                } catch (e: IOException) {
                    lastError = "sändning misslyckades: ${e.message}"
                }
            }, "FbpWifiDirectSend").start()
        }
    }

    private fun result(what: String) = object : WifiP2pManager.ActionListener {
        override fun onSuccess() { lastError = null }
        override fun onFailure(reason: Int) { lastError = "$what misslyckades (kod $reason)" }
    }

    companion object {
        private const val TAG = "FbpWifiDirect"
        private const val PORT = 8988
        private const val CONNECT_TIMEOUT_MS = 5_000
        private val STATUS_NAMES = listOf("connected", "invited", "failed", "available", "unavailable")
    }
}
