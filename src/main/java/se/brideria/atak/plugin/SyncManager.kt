package se.brideria.atak.plugin

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Synkmotorn: köar revisioner från vyn och skickar dem till servern när nätet finns
 * (och med jämna mellanrum, se [RETRY_INTERVAL_MS]). Tar emot nya revisioner från servern via SSE.
 * Körs på egen handler-tråd så UI-tråden aldrig blockeras. Kön, token och serverinställningen
 * sparas krypterade i appens privata filer.
 */
class SyncManager(
    context: Context,
    private val identity: DeviceIdentity,
    /** Kontroll av webbappsuppdateringar i retry-loopen (null = ingen kontroll) */
    private val webappUpdate: WebappUpdate? = null,
) {
    @Volatile private var enrolling = false
    @Volatile private var lastError: String? = null
    @Volatile private var lastPushOk = false
    @Volatile private var lastPushAt = 0L
    private val appContext = context.applicationContext
    private val dir = File(appContext.filesDir, "fbp-sync").apply { mkdirs() }
    private val tokenFile = File(dir, "device-token")
    private val orgFile = File(dir, "device-org")
    private val outboxFile = File(dir, "sync-outbox.json")
    private val configFile = File(dir, "sync-config.json")
    private val client = ServerClient()
    private val thread = HandlerThread("FbpSync")
    private var handler: Handler? = null
    private var token: String? = null
    private var org: String? = null
    /** serverns adress (sparas mellan starter) */
    private var serverUrl: String = DEFAULT_URL
    private val outbox = JSONArray()

    /** Kallas när synktillståndet ändrats */
    @Volatile var onChanged: (() -> Unit)? = null

    /** Kör ett JS-snippet i sidvyn — sätts utifrån; utan effekt om inget är satt. */
    @Volatile var postToJs: ((String) -> Unit)? = null

    /** SSE-livekanalens anslutningsstatus (läses av syncStateJson) */
    @Volatile private var sseConnected = false
    private var sseThread: Thread? = null
    @Volatile private var sseConn: HttpURLConnection? = null

    /** generationsräknare: en omstart får den gamla tråden att avsluta */
    @Volatile private var sseGeneration = 0
    @Volatile private var sseAlive = false

    /** den unit som livekanalen filtrerar på (satt via setSyncUnit) */
    @Volatile private var syncUnit: String? = null

    /** nätlyssnare som tömmer kön när nätet kommer tillbaka */
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        thread.start()
        handler = Handler(thread.looper)
        loadState()
        identity.setEnrolled(token != null)
        registerConnectivity()
        // The first periodic round runs 2 min after start. The post below drains any leftover
        // queue right away.
        handler?.postDelayed(retryLoop, RETRY_INTERVAL_MS)
        handler?.post { pushNow() } // tömma ev. kö från förra passet
        Log.i(TAG, "startad (enrolled=${token != null}, kö=${outbox.length()}, server=$serverUrl)")
    }

    fun stop() {
        connectivityCallback?.let {
            try {
                (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        stopSse()
        // The callbacks are cleared so results finishing after stop reach neither the view nor the
        // page.
        onChanged = null
        postToJs = null
        // quitSafely drops messages not yet due, such as the pending retryLoop post. Messages
        // already due still run.
        thread.quitSafely()
    }

    private val retryLoop = object : Runnable {
        override fun run() {
            pushNow()
            kollaWebappUppdatering()
            handler?.postDelayed(this, RETRY_INTERVAL_MS)
        }
    }

    /** Kollar webbappsuppdatering mot servern när enheten är registrerad */
    private fun kollaWebappUppdatering() {
        val uppd = webappUpdate ?: return
        // The webapp check runs only when enrolled, because it needs the device token.
        val t = token ?: return
        uppd.checkAndDownload(serverUrl, identity.deviceId, t)
    }

    /** Nät tillbaka → töm kön direkt istället för att vänta på nästa runda i retryLoop */
    private fun registerConnectivity() {
        // Below API 24 there is no default-network callback, so the queue drains only through
        // retryLoop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        try {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    handler?.post { pushNow() }
                }
            }
            cm.registerDefaultNetworkCallback(cb)
            connectivityCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte registrera nätlyssnare", e)
        }
    }

    /** Registrera enheten mot servern med en enrollment-token; anropet körs på synktråden. */
    fun enroll(enrollToken: String) {
        val t = enrollToken.trim()
        // Blank input is rejected at once on the calling thread, without a server call.
        if (t.isEmpty()) { lastError = "tomt token"; onChanged?.invoke(); return }
        enrolling = true; lastError = null; onChanged?.invoke()
        handler?.post {
            val r = client.enroll(
                serverUrl, t, identity.deviceId, identity.atakUid, identity.callsign, identity.callsign,
            )
            enrolling = false
            // optString yields "" for a missing key, and takeIf turns that into null, so an empty
            // token counts as failure.
            val newToken = r.body?.optString("deviceToken")?.takeIf { it.isNotEmpty() }
            if (r.ok && newToken != null) {
                token = newToken
                writeAtomic(tokenFile, newToken)
                // A JSON null reads back through optString as the text "null", so it is excluded
                // here.
                org = r.body.optString("org").takeIf { it.isNotEmpty() && it != "null" }
                // With no org in the reply, any org file left from an earlier enrollment is
                // removed.
                org?.let { writeAtomic(orgFile, it) } ?: orgFile.delete()
                identity.setEnrolled(true)
                lastError = null
                Log.i(TAG, "registrerad mot servern (förband=${org ?: "-"})")
                pushNow()
                // Starts the live channel only if a unit is already set, since restartSse needs
                // both token and unit.
                restartSse()
            } else {
                lastError = r.body?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: r.error ?: "registrering misslyckades (HTTP ${r.code})"
                Log.w(TAG, "registrering misslyckades: $lastError")
            }
            onChanged?.invoke()
        }
    }

    /** Köa en revision (JSON-sträng); skickas direkt om möjligt */
    fun queueRevision(revJson: String) {
        // The length is checked before parsing, so oversized input is never parsed. The limit is
        // 256 × 1024 = 262,144 characters.
        if (revJson.length > MAX_REV_CHARS) { Log.w(TAG, "revision för stor, hoppas"); return }
        val obj = try { JSONObject(revJson) } catch (e: Exception) { Log.w(TAG, "ogiltig revision"); return }
        // Revisions without revId or patientKey are dropped silently.
        if (obj.optString("revId").isEmpty() || obj.optString("patientKey").isEmpty()) return
        // Appending on the handler thread keeps every outbox change on the same thread as pushNow.
        handler?.post {
            outbox.put(obj)
            // The cap is 5,000 entries. When the queue is full, each new revision drops the oldest
            // one, even if it was never sent.
            while (outbox.length() > OUTBOX_CAP) outbox.remove(0) // begränsad kö: äldsta slängs
            persistOutbox()
            pushNow()
        }
    }

    private fun pushNow() {
        // Without a token nothing is sent and no change is signalled. The queue just grows until
        // enrollment.
        val t = token ?: return // ej registrerad → köa tyst tills enrollment
        if (outbox.length() == 0) { onChanged?.invoke(); return }
        // töm kön i batcher; en lyckad batch tas ur kön
        while (outbox.length() > 0) {
            val batch = JSONArray()
            // Batches of up to PUSH_BATCH. For example, 250 queued items go out as 100, 100 and 50
            // requests.
            val take = minOf(PUSH_BATCH, outbox.length())
            for (i in 0 until take) batch.put(outbox.get(i))
            val r = client.pushRevisions(serverUrl, identity.deviceId, t, batch)
            if (!r.ok) {
                lastPushOk = false
                lastError = r.body?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: r.error ?: "push misslyckades (HTTP ${r.code})"
                // On 401 only the token and org files go. The outbox stays and is retried once a
                // new enrollment sets a token.
                if (r.code == 401) {
                    // token ogiltig → avregistrera, kön ligger kvar tills ny registrering
                    token = null
                    tokenFile.delete(); orgFile.delete()
                    identity.setEnrolled(false)
                }
                Log.w(TAG, "push stannade: $lastError")
                onChanged?.invoke()
                return // nästa försök senare
            }
            // Items leave the head of the queue only after the server accepted the batch. A
            // failure keeps them for the next round. This is safe because outbox is only changed
            // on the handler thread.
            repeat(take) { outbox.remove(0) }
            persistOutbox()
            lastPushOk = true; lastError = null; lastPushAt = System.currentTimeMillis()
            val acc = r.body?.optJSONArray("accepted")?.length() ?: 0
            val dup = r.body?.optJSONArray("duplicates")?.length() ?: 0
            Log.i(TAG, "push: $acc nya, $dup dubbletter, kö kvar ${outbox.length()}")
        }
        onChanged?.invoke()
    }

    // ---------- förbandsfrekvens: SSE-livekanalen ----------

    /** Sätt vilken unit livekanalen filtrerar på; byte av unit startar om strömmen. */
    fun setSyncUnit(unit: String) {
        val u = unit.trim()
        // The comparison uses the trimmed value, so whitespace-only changes do not restart the
        // stream.
        if (u == syncUnit) return
        syncUnit = u
        restartSse()
    }

    /** den valda uniten, eller null om ingen satts */
    fun currentUnit(): String? = syncUnit

    /** (Om)starta livekanal-tråden; startar bara om både token och unit finns */
    @Synchronized
    private fun restartSse() {
        stopSse()
        val u = syncUnit
        // Starts nothing without both a token and a non-empty unit, but the old stream has already
        // been stopped above.
        if (token == null || u.isNullOrEmpty()) return
        sseGeneration++
        val gen = sseGeneration
        sseAlive = true
        val t = Thread({ sseLoop(u, gen) }, "FbpSse")
        // A daemon thread does not keep the process alive while blocked in a read.
        t.isDaemon = true
        sseThread = t
        t.start()
    }

    @Synchronized
    private fun stopSse() {
        // Bumping the generation makes any running sseLoop fail its `gen == sseGeneration` check
        // and exit. restartSse bumps it again, so the new thread gets a number no older thread
        // holds.
        sseGeneration++ // tvinga en pågående tråd ur sina loopar
        sseAlive = false
        sseConnected = false
        try { sseConn?.disconnect() } catch (_: Exception) {}
        sseConn = null
        sseThread = null
    }

    /** Lyssna på serverns händelseström och skicka varje händelse till sidvyn. Händelseblock
     *  skiljs av tomrad. Återanslutning med backoff 2→30 s. */
    private fun sseLoop(unit: String, gen: Int) {
        var backoff = 2_000L
        while (sseAlive && gen == sseGeneration) {
            val t = token
            if (t == null) { sleepQuiet(3_000L); continue }
            var conn: HttpURLConnection? = null
            try {
                val url = URL(
                    serverUrl.trimEnd('/') + "/api/v1/events?unit=" + URLEncoder.encode(unit, "UTF-8"),
                )
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10_000
                // A read blocking for longer than 40 s throws, which lands in the catch and leads
                // to a reconnect after backoff.
                conn.readTimeout = 40_000 // tystnad längre än så = tappad ström
                // The same deviceId.token form is used as the credential for the stream.
                conn.setRequestProperty("authorization", "Bearer " + identity.deviceId + "." + t)
                conn.setRequestProperty("accept", "text/event-stream")
                // Re-checked just before publishing the connection, so a thread stopped during
                // setup never overwrites sseConn for a newer stream.
                if (!sseAlive || gen != sseGeneration) throw Exception("föråldrad ström")
                sseConn = conn
                if (conn.responseCode != 200) throw Exception("SSE HTTP ${conn.responseCode}")
                sseConnected = true
                backoff = 2_000L
                onChanged?.invoke()
                Log.i(TAG, "SSE ansluten (unit=$unit)")
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    val block = StringBuilder()
                    while (sseAlive && gen == sseGeneration) {
                        // End of stream leaves the reader, then falls through to the backoff sleep
                        // and a new connection.
                        val line = reader.readLine() ?: return@use // null = servern stängde flödet
                        if (line.isEmpty()) {
                            handleSseBlock(block.toString())
                            block.setLength(0)
                        } else {
                            block.append(line).append('\n')
                        }
                    }
                }
            } catch (e: Exception) {
                if (sseAlive && gen == sseGeneration) Log.w(TAG, "SSE tappad: ${e.message}")
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
                // Only the current generation may clear the shared status. A stale thread
                // finishing late must not mark a newer, live stream as disconnected or drop its
                // connection handle.
                if (gen == sseGeneration) { sseConnected = false; sseConn = null }
            }
            if (!sseAlive || gen != sseGeneration) break
            onChanged?.invoke()
            sleepQuiet(backoff)
            // The backoff doubles per failed round and is capped: 2, 4, 8, 16, 30, 30 s. A
            // successful connect resets it to 2 s.
            backoff = minOf(backoff * 2, 30_000L)
        }
        Log.i(TAG, "SSE-tråd avslutad (unit=$unit)")
    }

    /** Skicka första data-raden i ett händelseblock till sidvyn via window.__fbpRemoteRevision;
     *  JSONObject.quote ger en JS-strängliteral. Utan postToJs händer inget. */
    private fun handleSseBlock(block: String) {
        // Only the first "data:" line of a block is forwarded. Other fields such as event or id
        // are ignored.
        val dataLine = block.lineSequence().firstOrNull { it.startsWith("data:") } ?: return
        val json = dataLine.removePrefix("data:").trim()
        if (json.isEmpty() || json == ":") return // tom payload eller ren keepalive
        postToJs?.invoke(
            "window.__fbpRemoteRevision && window.__fbpRemoteRevision(${JSONObject.quote(json)})",
        )
    }

    private fun sleepQuiet(ms: Long) {
        try { Thread.sleep(ms) } catch (_: InterruptedException) {}
    }

    // ---------- sökbron: JS → server och svar tillbaka till sidvyn ----------

    /** Sök mot servern på synktråden; svaret (eller felet) levereras via window.__fbpAsyncResult.
     *  scope skickas vidare oförändrat till servern. */
    fun searchPatients(query: String, reqId: String, scope: String = "org") {
        handler?.post {
            val t = token
            // Unregistered requests are answered with an error at once, without a network call.
            val json = if (t == null) errJson("ej registrerad")
            else {
                val r = client.search(serverUrl, identity.deviceId, t, query, scope)
                // A successful reply with no body is delivered as an empty result list.
                if (r.ok) r.body?.toString() ?: """{"results":[]}"""
                else errJson(r.body?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: r.error ?: "sök misslyckades (HTTP ${r.code})")
            }
            deliver(reqId, json)
        }
    }

    /** Hämta en patient från servern; svaret levereras till sidvyn. */
    fun fetchPatient(hmac: String, reqId: String) {
        handler?.post {
            val t = token
            val json = if (t == null) errJson("ej registrerad")
            else {
                val r = client.fetchPatient(serverUrl, identity.deviceId, t, hmac)
                if (r.ok) r.body?.toString() ?: errJson("tomt svar")
                else errJson(r.body?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: r.error ?: "hämtning misslyckades (HTTP ${r.code})")
            }
            deliver(reqId, json)
        }
    }

    /** Hämta serverns konfliktlista för en unit; fel levereras som {error} i stället för en tom lista */
    fun fetchConflicts(unit: String, reqId: String) {
        handler?.post {
            val t = token
            val json = if (t == null) errJson("ej registrerad")
            else {
                val r = client.conflicts(serverUrl, identity.deviceId, t, unit)
                if (r.ok) r.body?.toString() ?: """{"conflicts":[]}"""
                else errJson(r.error ?: "kunde inte hämta konflikter (HTTP ${r.code})")
            }
            deliver(reqId, json)
        }
    }

    /** Hämta versionshistorik för en patient; svaret levereras till sidvyn */
    fun fetchVersions(hmac: String, reqId: String) {
        handler?.post {
            val t = token
            val json = if (t == null) errJson("ej registrerad")
            else {
                val r = client.versions(serverUrl, identity.deviceId, t, hmac)
                if (r.ok) r.body?.toString() ?: """{"versions":[]}"""
                else errJson(r.error ?: "kunde inte hämta versioner (HTTP ${r.code})")
            }
            deliver(reqId, json)
        }
    }

    /** Skicka en konfliktlösning till servern; svaret (eller felet) levereras till sidvyn
     *  som window.__fbpAsyncResult. */
    fun resolveConflict(bodyJson: String, reqId: String) {
        handler?.post {
            val t = token
            val json = if (t == null) errJson("ej registrerad")
            else {
                val body = try { JSONObject(bodyJson) } catch (_: Exception) { null }
                if (body == null) errJson("ogiltig begäran")
                else {
                    val r = client.resolve(serverUrl, identity.deviceId, t, body)
                    if (r.ok) r.body?.toString() ?: """{"resolved":true}"""
                    else errJson(r.body?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: r.error ?: "kunde inte lösa konflikt (HTTP ${r.code})")
                }
            }
            deliver(reqId, json)
        }
    }

    private fun errJson(msg: String): String = JSONObject().put("error", msg).toString()

    /** Leverera ett asynkront svar till sidvyn via postToJs */
    private fun deliver(reqId: String, json: String) {
        postToJs?.invoke(
            "window.__fbpAsyncResult && window.__fbpAsyncResult(${JSONObject.quote(reqId)}, ${JSONObject.quote(json)})",
        )
    }

    /** Synktillståndet som JSON för vyn */
    fun syncStateJson(): String = JSONObject()
        .put("enrolled", token != null)
        .put("enrolling", enrolling)
        .put("serverUrl", serverUrl)
        .put("queued", outbox.length())
        .put("lastPushOk", lastPushOk)
        .put("lastPushAt", lastPushAt)
        .put("lastError", lastError ?: JSONObject.NULL)
        .put("deviceId", identity.deviceId)
        .put("org", org ?: JSONObject.NULL)
        .put("live", sseConnected)
        .toString()

    /** Byt serverns adress — sparas och används från nästa anrop */
    fun setServerUrl(url: String) {
        val u = url.trim()
        if (u.isEmpty()) return
        handler?.post {
            serverUrl = u
            writeAtomic(configFile, JSONObject().put("serverUrl", u).toString())
            // An immediate push shows at once whether the new address works.
            pushNow() // testa direkt mot den nya adressen
            restartSse() // anslut snabbt mot nya adressen istället för att vänta ut en backoff
        }
    }

    fun getServerUrl(): String = serverUrl

    private fun loadState() {
        // A missing, blank or whitespace-only token file means not enrolled.
        token = if (tokenFile.exists()) Crypto.decrypt(tokenFile.readText()).trim().takeIf { it.isNotEmpty() } else null
        org = if (orgFile.exists()) Crypto.decrypt(orgFile.readText()) else null
        try {
            if (configFile.exists()) {
                val cfg = JSONObject(Crypto.decrypt(configFile.readText()))
                cfg.optString("serverUrl").takeIf { it.isNotEmpty() }?.let { serverUrl = it }
            }
        } catch (_: Exception) {}
        try {
            if (outboxFile.exists()) {
                val arr = JSONArray(Crypto.decrypt(outboxFile.readText()))
                for (i in 0 until arr.length()) outbox.put(arr.get(i))
            }
        } catch (e: Exception) {
            // kön gick inte att läsa — logga och fortsätt
            Log.w(TAG, "kunde inte läsa kön", e)
        }
        // skriv tillbaka token och kö krypterat via writeAtomic
        token?.let { writeAtomic(tokenFile, it) }
        if (outbox.length() > 0) persistOutbox()
    }

    private fun persistOutbox() = writeAtomic(outboxFile, outbox.toString())

    /**
     * Writes to a sibling .tmp file and then renames it, so a crash mid-write leaves the old file
     * whole. Failures are only logged.
     */
    private fun writeAtomic(f: File, content: String) {
        try {
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(Crypto.encrypt(content))
            // File.renameTo is not guaranteed to replace an existing target, so the old file is
            // removed first.
            if (f.exists()) f.delete()
            tmp.renameTo(f)
        } catch (e: Exception) {
            Log.e(TAG, "skrivning av ${f.name} misslyckades", e)
        }
    }

    companion object {
        private const val TAG = "FbpSync"
        private const val DEFAULT_URL = "https://demo.sync.example"
        private const val RETRY_INTERVAL_MS = 120_000L // 2 min
        private const val PUSH_BATCH = 100
        private const val OUTBOX_CAP = 5_000
        private const val MAX_REV_CHARS = 256 * 1024
    }
}
