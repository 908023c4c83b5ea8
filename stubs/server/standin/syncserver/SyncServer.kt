/*
 * Stand-in for the sync server, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver, written from the plug-in's calls (ServerClient, SyncManager's live
 * channel /api/v1/events, WebappUpdate's /api/v1/webapp/manifest and bundle). State lives in memory.
 * Start it from the README, or in-process with SyncServer(0, tokens).start().
 */
package standin.syncserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * [enrollTokens] maps each enrolment token to its org. With [webappDir] and [webappVersion] it
 * offers that folder, zipped and signed, as the web-app update.
 */
class SyncServer(
    port: Int,
    private val enrollTokens: Map<String, String>,
    webappDir: File? = null,
    private val webappVersion: Int = 0,
) {
    private class Device(val id: String, val token: String, val org: String, val unit: String)
    private class Stored(val rev: JSONObject, val device: Device, val unit: String)
    private class Patient(val hmac: String) {
        val revisions = mutableListOf<Stored>()
        /** Revisions from this index on came after the last resolve. */
        var resolvedFrom = 0
    }
    private class Listener(val unit: String, val deviceId: String, val exchange: HttpExchange)

    private val devices = HashMap<String, Device>()
    private val revIds = HashSet<String>()
    private val patients = LinkedHashMap<String, Patient>()
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val bundle: ByteArray? = webappDir?.let { zip(it) }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val keepalive = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, error(e.toString()))
            }
        }
    }

    fun start(): SyncServer {
        http.start()
        keepalive.scheduleAtFixedRate({ listeners.forEach { send(it, ": keepalive\n\n") } }, 15, 15, TimeUnit.SECONDS)
        return this
    }

    fun stop() {
        keepalive.shutdownNow()
        listeners.forEach { it.exchange.close() }
        http.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val route = ex.requestMethod + " " + ex.requestURI.path
        if (route == "POST /api/v1/enroll") return synchronized(this) { enroll(ex) }
        val device = synchronized(this) { authorized(ex) } ?: return reply(ex, 401, error("unauthorized"))
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (route == "GET /api/v1/events") return subscribe(ex, device, query["unit"].orEmpty())
        if (route == "GET /api/v1/webapp/bundle") return bundle?.let { reply(ex, 200, it, "application/zip") } ?: reply(ex, 404, error("no web app"))
        val (code, body) = synchronized(this) {
            when (route) {
                "POST /api/v1/revisions" -> 200 to accept(device, body(ex).optJSONArray("revisions") ?: JSONArray())
                "GET /api/v1/search" -> 200 to search(device, query["q"].orEmpty(), query["scope"] == "all")
                "GET /api/v1/patient" -> patients[query["hmac"]]?.let { 200 to patientJson(it) } ?: (404 to error("unknown patient"))
                "GET /api/v1/patient/versions" -> patients[query["hmac"]]
                    ?.let { p -> 200 to JSONObject().put("versions", JSONArray(p.revisions.map { it.rev })) }
                    ?: (404 to error("unknown patient"))
                "GET /api/v1/conflicts" -> 200 to conflicts(query["unit"].orEmpty())
                "POST /api/v1/resolve" -> resolve(device, body(ex))
                "GET /api/v1/webapp/manifest" -> if (bundle == null) 404 to error("no web app") else 200 to manifest(bundle)
                else -> 404 to error("no such endpoint")
            }
        }
        reply(ex, code, body)
    }

    private fun enroll(ex: HttpExchange) {
        val req = body(ex)
        val org = enrollTokens[req.optString("enrollToken")] ?: return reply(ex, 403, error("unknown enrolment token"))
        val deviceId = req.optString("deviceId").takeIf { it.isNotEmpty() } ?: return reply(ex, 400, error("deviceId missing"))
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        devices[deviceId] = Device(deviceId, token, org, req.optString("unit"))
        reply(ex, 200, JSONObject().put("deviceToken", token).put("org", org))
    }

    /** `authorization: Bearer <deviceId>.<deviceToken>` of an enrolled device. */
    private fun authorized(ex: HttpExchange): Device? {
        val credential = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ") ?: return null
        return devices[credential.substringBefore('.')]?.takeIf { it.token == credential.substringAfter('.') }
    }

    private fun accept(device: Device, revisions: JSONArray): JSONObject {
        val accepted = JSONArray()
        val duplicates = JSONArray()
        for (i in 0 until revisions.length()) {
            val rev = revisions.optJSONObject(i) ?: continue
            val revId = rev.optString("revId")
            val hmac = rev.optString("patientKey")
            if (revId.isEmpty() || hmac.isEmpty()) continue
            if (!revIds.add(revId)) { duplicates.put(revId); continue }
            val stored = Stored(rev, device, rev.optString("unit").ifEmpty { device.unit })
            patients.getOrPut(hmac) { Patient(hmac) }.revisions += stored
            accepted.put(revId)
            for (l in listeners) if (l.unit == stored.unit && l.deviceId != device.id) send(l, "data: $rev\n\n")
        }
        return JSONObject().put("accepted", accepted).put("duplicates", duplicates)
    }

    private fun patientJson(p: Patient) = JSONObject().put("hmac", p.hmac).put("revision", p.revisions.last().rev)

    private fun search(device: Device, q: String, everyOrg: Boolean): JSONObject {
        val needle = q.lowercase()
        val results = JSONArray()
        for (p in patients.values) {
            val revs = p.revisions.filter { everyOrg || it.device.org == device.org }
            if (revs.any { it.rev.toString().lowercase().contains(needle) }) {
                results.put(JSONObject().put("hmac", p.hmac).put("revision", revs.last().rev))
            }
        }
        return JSONObject().put("results", results)
    }

    private fun conflicts(unit: String): JSONObject {
        val list = JSONArray()
        for (p in patients.values) {
            val open = p.revisions.drop(p.resolvedFrom)
            if (p.revisions.last().unit == unit && open.map { it.device.id }.distinct().size > 1) {
                list.put(JSONObject().put("hmac", p.hmac).put("revisions", JSONArray(open.map { it.rev })))
            }
        }
        return JSONObject().put("conflicts", list)
    }

    private fun resolve(device: Device, req: JSONObject): Pair<Int, JSONObject> {
        val p = patients[req.optString("hmac")] ?: return 404 to error("unknown patient")
        val rev = req.optJSONObject("revision") ?: return 400 to error("revision missing")
        p.revisions += Stored(rev, device, rev.optString("unit").ifEmpty { p.revisions.last().unit })
        p.resolvedFrom = p.revisions.size - 1
        return 200 to JSONObject().put("resolved", true)
    }

    /** The live channel: the response stays open and gets each later revision for [unit]. */
    @Synchronized
    private fun subscribe(ex: HttpExchange, device: Device, unit: String) {
        ex.responseHeaders.set("content-type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.flush()
        listeners += Listener(unit, device.id, ex)
    }

    private fun send(l: Listener, text: String) {
        try {
            l.exchange.responseBody.apply { write(text.toByteArray(Charsets.UTF_8)); flush() }
        } catch (e: IOException) {
            listeners.remove(l)
            l.exchange.close()
        }
    }

    private fun manifest(zip: ByteArray): JSONObject {
        val sha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        return JSONObject().put("version", webappVersion).put("sha256", sha).put("signature", sign("$webappVersion\n$sha\n"))
    }

    private fun zip(dir: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                z.putNextEntry(ZipEntry(f.relativeTo(dir).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }.ifEmpty { "{}" })

    private fun error(message: String) = JSONObject().put("error", message)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) =
        reply(ex, code, json.toString().toByteArray(Charsets.UTF_8), "application/json")

    private fun reply(ex: HttpExchange, code: Int, data: ByteArray, type: String) {
        ex.responseHeaders.set("content-type", type)
        ex.sendResponseHeaders(code, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }

    companion object {
        /**
         * The web-app signing key's private half (PKCS#8, Base64). Its public half is
         * WebappUpdate.PUBLIC_KEY_B64; it lives here, with the stand-in, alone.
         */
        private const val SIGNING_KEY_B64 = "MC4CAQAwBQYDK2VwBCIEIHKlxz88KZRx3bQ74dF3jD8ouhm7d+yQ5GowQr6xGpiz"

        /** Base64 Ed25519 signature of [text] with the web-app signing key. */
        fun sign(text: String): String = Signature.getInstance("Ed25519").run {
            initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY_B64))))
            update(text.toByteArray(Charsets.UTF_8))
            Base64.getEncoder().encodeToString(sign())
        }
    }
}

/** `--port 8080 --enroll TOKEN=ORG [--enroll …] [--webapp DIR --version N]` */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }
    val port = opts.lastOrNull { it[0] == "--port" }?.get(1)?.toInt() ?: 8080
    val tokens = opts.filter { it[0] == "--enroll" }.associate { it[1].substringBefore('=') to it[1].substringAfter('=') }
    val webapp = opts.lastOrNull { it[0] == "--webapp" }?.get(1)?.let(::File)
    val version = opts.lastOrNull { it[0] == "--version" }?.get(1)?.toInt() ?: 0
    val server = SyncServer(port, tokens, webapp, version).start()
    println("sync server stand-in at ${server.url} (enrolment tokens: ${tokens.keys.joinToString()})")
    Thread.currentThread().join()
}
