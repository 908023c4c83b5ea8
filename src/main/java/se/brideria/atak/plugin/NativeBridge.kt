/*
 * Exposes the plugin's services to the web app's JavaScript through @JavascriptInterface methods,
 * each forwarding to the transport, backup, identity, sync, Wi-Fi Direct or orientation
 * collaborator supplied at construction. String arguments are checked for null and length before
 * anything is forwarded. Boolean methods report a rejected argument as false, while Unit methods
 * drop the call silently. Getters return JSON or plain strings, with null results replaced by an
 * empty string or a fixed JSON fallback so JavaScript never receives null.
 */
package se.brideria.atak.plugin

import android.util.Log
import android.webkit.JavascriptInterface

/**
 * Brygga mellan webbappens JS och pluginets tjänster (CoT-transport, backup,
 * identitet, synk och Wi-Fi Direct). Argument från JS kan vara null och
 * längdkontrolleras innan de skickas vidare.
 */
class NativeBridge(
    private val transport: CotTransport,
    private val backup: WebAppBackup,
    private val identity: DeviceIdentity,
    private val sync: SyncManager,
    private val wifiDirect: WifiDirectProbe?,
    private val orientationSetter: (String) -> Boolean,
) {

    /** Grundkontroll av argument från JS: inte null och högst [max] tecken. */
    private fun ok(s: String?, max: Int = MAX_ARG) = s != null && s.length <= max

    @JavascriptInterface
    fun getSelfInfo(): String = transport.selfInfoJson()

    @JavascriptInterface
    fun getDeviceIdentity(): String = identity.asJson()

    @JavascriptInterface
    fun getContacts(): String = transport.contactsJson()

    /** Returnerar false om något argument saknas eller är för långt. */
    @JavascriptInterface
    fun sendPatient(requestId: String?, payload: String?, audienceUid: String?): Boolean {
        // Limits are 64 chars for the request id, MAX_ARG (16384) for the payload and 128 for the
        // audience uid; the !! that follow cannot throw because ok already rejected null.
        if (!ok(requestId, 64) || !ok(payload) || !ok(audienceUid, 128)) return false
        transport.send(requestId!!, payload!!, audienceUid!!)
        return true
    }

    @JavascriptInterface
    fun getSendStatuses(): String = transport.statusesJson()

    @JavascriptInterface
    fun takeInbox(): String = transport.takeInboxJson()

    @JavascriptInterface
    fun confirmImported(msgId: String?): Boolean {
        // The result is the transport's own answer, so false can mean either a rejected id or a
        // refusal by the transport.
        if (!ok(msgId, 64)) return false
        return transport.confirmImported(msgId!!)
    }

    @JavascriptInterface
    fun setLoopback(enabled: Boolean) {
        Log.i(TAG, "loopback-läge: $enabled")
        transport.loopback = enabled
    }

    // --- Backup av webbappens state ---

    @JavascriptInterface
    fun backupState(envelopeJson: String?): Boolean {
        // Only null is rejected here; unlike the other inputs the envelope has no length cap.
        if (envelopeJson == null) return false
        return backup.backup(envelopeJson)
    }

    @JavascriptInterface
    fun restoreState(): String = backup.restore() ?: ""

    @JavascriptInterface
    fun exportSnapshot(): String = backup.export() ?: ""

    @JavascriptInterface
    fun setOrientation(mode: String?): Boolean {
        if (!ok(mode, 16)) return false
        // Modes longer than 16 chars give false without calling the setter; otherwise the setter's
        // result is passed back unchanged.
        return orientationSetter(mode!!)
    }

    // --- Synk ---

    @JavascriptInterface
    fun enroll(token: String?) {
        // An invalid token is dropped with no signal to the caller, since this method returns
        // nothing.
        if (ok(token, 256)) sync.enroll(token!!)
    }

    @JavascriptInterface
    fun queueRevision(revJson: String?): Boolean {
        // 262144 is 256 * 1024 chars, a cap sixteen times larger than MAX_ARG.
        if (revJson == null || revJson.length > 262144) return false
        sync.queueRevision(revJson)
        return true
    }

    @JavascriptInterface
    fun getSyncState(): String = sync.syncStateJson()

    @JavascriptInterface
    fun setServerUrl(url: String?): Boolean {
        if (!ok(url, 256)) return false
        sync.setServerUrl(url!!); return true
    }

    @JavascriptInterface
    fun getServerUrl(): String = sync.getServerUrl()

    @JavascriptInterface
    fun setSyncUnit(unit: String?) {
        if (ok(unit, 64)) sync.setSyncUnit(unit!!)
    }

    // --- Sökning och konflikter ---

    @JavascriptInterface
    fun searchPatients(query: String?, reqId: String?) {
        if (ok(query, 256) && ok(reqId, 64)) sync.searchPatients(query!!, reqId!!)
    }

    /** Allt utom "all" som scope ger "org". */
    @JavascriptInterface
    fun searchPatientsScoped(query: String?, scope: String?, reqId: String?) {
        // Scope is not length-checked because it only chooses between two literals, so null, "" or
        // "unit" all map to "org".
        if (ok(query, 256) && ok(reqId, 64)) sync.searchPatients(query!!, reqId!!, if (scope == "all") "all" else "org")
    }

    @JavascriptInterface
    fun fetchPatient(hmac: String?, reqId: String?) {
        if (ok(hmac, 128) && ok(reqId, 64)) sync.fetchPatient(hmac!!, reqId!!)
    }

    @JavascriptInterface
    fun getConflicts(unit: String?, reqId: String?) {
        if (ok(unit, 64) && ok(reqId, 64)) sync.fetchConflicts(unit!!, reqId!!)
    }

    @JavascriptInterface
    fun getPatientVersions(hmac: String?, reqId: String?) {
        if (ok(hmac, 128) && ok(reqId, 64)) sync.fetchVersions(hmac!!, reqId!!)
    }

    @JavascriptInterface
    fun resolvePatient(bodyJson: String?, reqId: String?) {
        // Same 256 KiB cap as queueRevision, and a bad argument is dropped silently.
        if (bodyJson == null || bodyJson.length > 262144 || !ok(reqId, 64)) return
        sync.resolveConflict(bodyJson, reqId!!)
    }

    // --- Wi-Fi Direct ---

    @JavascriptInterface
    fun wifiDirectStatus(): String = wifiDirect?.statusJson() ?: "{\"p2pAvailable\":false}"

    /**
     * Without a Wi-Fi Direct probe this returns an empty array, just as the status call reports
     * p2pAvailable false.
     */
    @JavascriptInterface
    fun wifiDirectPeers(): String = wifiDirect?.peersJson() ?: "[]"

    @JavascriptInterface
    fun wifiDirectConnect(address: String?) {
        // Saknad eller tom adress: anslut till första peer.
        if (address.isNullOrEmpty()) wifiDirect?.connectFirst() else wifiDirect?.connect(address)
    }

    /**
     * A null probe turns every Wi-Fi Direct action into a no-op.
     */
    @JavascriptInterface
    fun wifiDirectDisconnect() { wifiDirect?.disconnect() }

    @JavascriptInterface
    fun wifiDirectReset() { wifiDirect?.reset() }

    @JavascriptInterface
    fun wifiDirectSend(payload: String?) {
        if (payload == null || payload.length > 262144) return
        wifiDirect?.sendCard(payload)
    }

    @JavascriptInterface
    fun log(msg: String?) {
        // Messages are cut to their first 2000 chars, and null logs an empty line.
        Log.i(TAG, msg?.take(2000) ?: "")
    }

    companion object {
        private const val TAG = "FbpOverlay"
        /**
         * 16 * 1024 = 16384 chars, the default limit ok applies when no max is given.
         */
        private const val MAX_ARG = 16 * 1024
    }
}
