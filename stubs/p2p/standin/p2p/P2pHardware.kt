/*
 * Stand-in for the Wi-Fi P2P hardware, a device this project can't have: a Robolectric shadow of
 * WifiP2pManager, switched on for every run in robolectric.properties.
 */
package standin.p2p

import android.content.Intent
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.net.wifi.p2p.WifiP2pManager.PeerListListener
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager
import java.net.InetAddress

/**
 * The Wi-Fi P2P hardware's part that Robolectric lacks: discovery finds [nearby], and a
 * successful connect forms a group whose owner, the other end, is at 127.0.0.1.
 */
@Implements(WifiP2pManager::class)
class P2pHardware : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(c: Channel, listener: ActionListener?) {
        Handler(Looper.getMainLooper()).post {
            listener?.onSuccess()
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        }
    }

    @Implementation
    protected fun requestPeers(c: Channel, listener: PeerListListener) {
        Handler(Looper.getMainLooper()).post { listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(nearby))) }
    }

    @Implementation
    override fun connect(c: Channel, config: WifiP2pConfig, listener: ActionListener?) {
        super.connect(c, config, object : ActionListener {
            override fun onFailure(reason: Int) { listener?.onFailure(reason) }
            override fun onSuccess() {
                listener?.onSuccess()
                setConnectionInfo(c, WifiP2pInfo().apply { groupFormed = true; groupOwnerAddress = InetAddress.getLoopbackAddress() })
                RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            }
        })
    }

    @Implementation
    protected fun cancelConnect(c: Channel, listener: ActionListener?) {
        listener?.onSuccess()
    }

    companion object {
        var nearby = listOf<WifiP2pDevice>()
    }
}
