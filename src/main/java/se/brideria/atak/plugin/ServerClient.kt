/*
 * Wraps each server endpoint in a blocking HTTP call and returns a Result instead of throwing.
 * Public methods build a path, URL-encoding query values, and a "deviceId.token" credential
 * (enroll sends none), then pass them to post or get. Those open a new connection per call, read
 * the body from the success or error stream, parse it as a JSON object when possible, and always
 * disconnect. Network and URL errors become code 0 with a message, and no state is kept between
 * calls.
 */
package se.brideria.atak.plugin

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Tunn HTTP-klient mot servern via java.net.
 *
 * POST /revisions kräver deviceId + token, /enroll inte. Nätverksfel kastar
 * inte utan ger ett Result med code 0 och ett felmeddelande.
 */
class ServerClient {

    /**
     * Code 0 means no HTTP status was received. A 2xx result can still have a null body if the
     * response was empty or not a JSON object.
     */
    data class Result(val code: Int, val body: JSONObject?, val error: String? = null) {
        val ok get() = code in 200..299
    }

    fun enroll(
        base: String,
        enrollToken: String,
        deviceId: String,
        atakUid: String,
        callsign: String,
        unit: String
    ): Result = post(
        base,
        "/api/v1/enroll",
        auth = null,
        body = JSONObject()
            .put("enrollToken", enrollToken)
            .put("deviceId", deviceId)
            .put("atakUid", atakUid)
            .put("callsign", callsign)
            .put("unit", unit)
    )

    /**
     * The credential is the device id and token joined by a dot, sent as a Bearer value.
     */
    fun pushRevisions(base: String, deviceId: String, token: String, revisions: JSONArray): Result =
        post(
            base,
            "/api/v1/revisions",
            auth = "$deviceId.$token",
            body = JSONObject().put("revisions", revisions)
        )

    /**
     * Only the exact value "all" adds a scope parameter. Any other value, including the default
     * "org", sends no scope at all.
     */
    fun search(base: String, deviceId: String, token: String, query: String, scope: String = "org"): Result =
        get(
            base,
            "/api/v1/search?q=${URLEncoder.encode(query, "UTF-8")}" + if (scope == "all") "&scope=all" else "",
            auth = "$deviceId.$token"
        )

    fun fetchPatient(base: String, deviceId: String, token: String, hmac: String): Result =
        get(
            base,
            "/api/v1/patient?hmac=${URLEncoder.encode(hmac, "UTF-8")}",
            auth = "$deviceId.$token"
        )

    fun conflicts(base: String, deviceId: String, token: String, unit: String): Result =
        get(
            base,
            "/api/v1/conflicts?unit=${URLEncoder.encode(unit, "UTF-8")}",
            auth = "$deviceId.$token"
        )

    fun versions(base: String, deviceId: String, token: String, hmac: String): Result =
        get(
            base,
            "/api/v1/patient/versions?hmac=${URLEncoder.encode(hmac, "UTF-8")}",
            auth = "$deviceId.$token"
        )

    fun resolve(base: String, deviceId: String, token: String, body: JSONObject): Result =
        post(
            base,
            "/api/v1/resolve",
            auth = "$deviceId.$token",
            body = body
        )

    private fun post(baseUrl: String, path: String, auth: String?, body: JSONObject): Result {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("content-type", "application/json")
                if (auth != null) setRequestProperty("authorization", "Bearer $auth")
            }
            // The body must be written and the stream closed before responseCode is read, because
            // reading the code sends the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // For a non-2xx status, inputStream throws, so errorStream is read instead. It can be
            // null, which leaves text empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Text that is not a JSON object, such as an array or plain text, gives a null body
            // but keeps the status code.
            val json = if (text.isEmpty()) null else try {
                JSONObject(text)
            } catch (_: Exception) {
                null
            }
            Result(code, json)
        } catch (e: Exception) {
            Log.w(TAG, "$path misslyckades: ${e.message}")
            // Malformed URLs, timeouts and connection failures all end up here. The exception
            // message can be null, hence the fallback.
            Result(0, null, e.message ?: "nätverksfel")
        } finally {
            // conn is still null if building the URL threw, so the safe call skips disconnect in
            // that case.
            conn?.disconnect()
        }
    }

    /**
     * Mirrors post, but always sends the credential and never writes a body.
     */
    private fun get(baseUrl: String, path: String, auth: String): Result {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("authorization", "Bearer $auth")
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = if (text.isEmpty()) null else try {
                JSONObject(text)
            } catch (_: Exception) {
                null
            }
            Result(code, json)
        } catch (e: Exception) {
            Log.w(TAG, "$path misslyckades: ${e.message}")
            Result(0, null, e.message ?: "nätverksfel")
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        private const val TAG = "FbpServerClient"
        /**
         * Applies separately to connecting and to reading, so one call can wait longer than 12
         * seconds in total.
         */
        private const val TIMEOUT_MS = 12_000
    }
}
