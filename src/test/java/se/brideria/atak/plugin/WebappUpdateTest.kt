/*
 * Tests that web-app updates are taken only when their manifest is signed over the version and
 * bundle hash and the hash matches the bundle, and that an accepted bundle is staged and served
 * only after the panel is opened again. One test takes the update through a SyncServer and a sync
 * round reached by advancing the clock; the other offers crafted manifests and bundles from a
 * minimal local HTTP server straight to WebappUpdate.
 */
package se.brideria.atak.plugin

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import standin.syncserver.SyncServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Signed web-app updates, found by the sync round and taken into use at the next opening. */
class WebappUpdateTest : StartedPlugin() {
    /**
     * Gives each test a fresh folder for the served web app.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private fun page() = host.fetch("https://appassets.androidplatform.net/index.html")!!.data.reader().readText()

    @Test
    fun aNewerSignedBundleIsStagedThenServedAfterTheNextTap() {
        val dir = tmp.newFolder("webapp").also { File(it, "index.html").writeText("<h1>Version 2</h1>") }
        val server = SyncServer(0, mapOf("secret" to "org1"), dir, 2).start()
        native.setServerUrl(server.url)
        native.enroll("secret")
        settle()
        // Two minutes of looper time let a sync round find version 2 and stage it.
        advance(Duration.ofMinutes(2))
        server.stop()
        // The page still shows the built-in app until the next tap.
        assertTrue(page().contains("<h1>Fältjournal</h1>"))

        host.tap()
        assertEquals("<h1>Version 2</h1>", page())
        assertEquals(1, shadowOf(host.webView).reloadInvocations)
        WebappUpdate(host.activity.filesDir).revertToBuiltIn()
        assertTrue(page().contains("<h1>Fältjournal</h1>"))
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private fun manifest(version: Int, sha: String, signature: String) =
        JSONObject().put("version", version).put("sha256", sha).put("signature", signature)

    /** A server offering [manifest] and [bundle]; true when the update took and staged it. */
    private fun offer(manifest: JSONObject, bundle: ByteArray): Boolean {
        // Requests ending in /manifest get the manifest, any other path the bundle; the server
        // stops even if the check throws.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith("/manifest")) manifest.toString().toByteArray() else bundle
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            return WebappUpdate(host.activity.filesDir).checkAndDownload("http://127.0.0.1:${http.address.port}", "dev", "token")
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun bundlesNotMatchingTheirSignedManifestAreDropped() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write("<h1>3</h1>".toByteArray()) }
        }.toByteArray()
        val sha = sha256(zip)
        val otherSha = sha256("other bytes".toByteArray())
        // The signature is valid, but the signed hash is not the bundle's, so nothing is staged.
        assertFalse(offer(manifest(3, otherSha, SyncServer.sign("3\n$otherSha\n")), zip))
        // The signed text names version 4 while the manifest says 3.
        assertFalse(offer(manifest(3, sha, SyncServer.sign("4\n$sha\n")), zip))
        assertFalse(WebappUpdate(host.activity.filesDir).promoteStagedIfAny())

        assertTrue(offer(manifest(3, sha, SyncServer.sign("3\n$sha\n")), zip))
        assertTrue(WebappUpdate(host.activity.filesDir).promoteStagedIfAny())
    }
}
