package se.brideria.atak.plugin

import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Signerade webapp-uppdateringar. Den inbakade webappen i APK:n används när ingen nedladdad
 * bundle finns. OTA-kontrollen går mot servern (GET /api/v1/webapp/manifest) med enhetens
 * token; en nyare version laddas ner, signaturen verifieras, sha256 verifieras och först
 * därefter packas bundlen upp i `staged/` och tas i bruk vid nästa panelöppning.
 *
 *  - Ingen uppdatering utan giltig signatur mot signeringsnyckeln.
 *  - Byte via rename: active byts bara ut mot en staged som verifierats i sin helhet.
 *  - Varje beslut loggas med taggen FbpWebappUpdate.
 */
class WebappUpdate(filesDir: File) {

    private val root = File(filesDir, "webapp").apply { mkdirs() }
    private val activeDir = File(root, "active")
    private val stagedDir = File(root, "staged")
    private val tmpDir = File(root, "tmp")
    private val versionFile = File(root, "active-version")
    private val stagedVersionFile = File(root, "staged-version")

    /** Katalogen med den aktiva bundlen (innehåller index.html), eller null. */
    fun activeRoot(): File? = if (File(activeDir, "index.html").isFile) activeDir else null

    fun activeVersion(): Int = readInt(versionFile)

    private fun stagedVersion(): Int = readInt(stagedVersionFile)

    private fun readInt(f: File): Int = try {
        if (f.isFile) f.readText().trim().toIntOrNull() ?: 0 else 0
    } catch (e: Exception) {
        0
    }

    /**
     * Ta ny nedladdad bundle i bruk. En no-op om ingen staged finns. Misslyckas flytten av
     * staged återställs den tidigare aktiva bundlen.
     */
    @Synchronized
    fun promoteStagedIfAny(): Boolean {
        val sv = stagedVersion()
        return if (sv <= 0 || !File(stagedDir, "index.html").isFile) {
            false
        } else if (sv <= activeVersion()) {
            // Stale staged (äldre eller samma): städa och gör inget.
            deleteTree(stagedDir); stagedVersionFile.delete(); false
        } else try {
            val old = File(root, "active-old")
            deleteTree(old)
            if (activeDir.exists() && !activeDir.renameTo(old)) {
                Log.w(TAG, "kunde inte flytta undan aktiv bundle"); false
            } else if (stagedDir.renameTo(activeDir)) {
                versionFile.writeText(sv.toString()); stagedVersionFile.delete()
                deleteTree(old)
                Log.i(TAG, "webappversion $sv i bruk"); true
            } else {
                old.renameTo(activeDir) // återställ — aktiv ska inte pekas bort
                Log.w(TAG, "kunde inte ta ny bundle i bruk"); false
            }
        } catch (e: Exception) {
            Log.w(TAG, "byte av bundle misslyckades", e); false
        }
    }

    /**
     * En hel OTA-cykel mot [serverUrl] med [deviceId]/[token]: hämta manifest, om nyare →
     * ladda ner, verifiera signatur + sha256, verifiera zip-sökväg, packa upp i staged. Returnerar
     * true om en ny version nu väntar att tas i bruk vid nästa panelöppning.
     */
    fun checkAndDownload(serverUrl: String, deviceId: String, token: String): Boolean {
        if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://127.0.0.1") &&
            !serverUrl.startsWith("http://localhost")
        ) {
            Log.w(TAG, "hoppar över OTA: servern är inte https")
            return false
        }
        if (!root.isDirectory && !root.mkdirs()) {
            Log.w(TAG, "kan inte skapa ${root.absolutePath}")
            return false
        }
        return try {
            val manifest = hämtManifest(serverUrl, deviceId, token) ?: return false
            val version = manifest.optInt("version", 0)
            val sha = manifest.optString("sha256", "")
            val sig = manifest.optString("signature", "")
            if (version <= 0 || sha.isEmpty() || sig.isEmpty()) {
                Log.w(TAG, "ofullständigt manifest"); return false
            }
            if (version <= activeVersion() || version <= stagedVersion()) return false // inget nytt

            if (!verifieraSignatur(version, sha, sig)) {
                Log.w(TAG, "SIGNATUREN GÄLLER INTE för version $version — kastas"); return false
            }

            val zip = File(root, "hamtad.zip")
            if (!laddaNer(serverUrl, deviceId, token, zip)) return false

            // sha256 verifieras innan något packas upp från zipen.
            val faktisk = sha256Av(zip)
            if (!faktisk.equals(sha, ignoreCase = true)) {
                Log.w(TAG, "hashen stämmer inte: väntat $sha, fick $faktisk")
                zip.delete(); return false
            }
            deleteTree(tmpDir); tmpDir.mkdirs()
            if (!packaUpp(zip, tmpDir)) {
                zip.delete(); deleteTree(tmpDir); return false
            }
            zip.delete()
            if (!File(tmpDir, "index.html").isFile) {
                Log.w(TAG, "bundlen saknar index.html")
                deleteTree(tmpDir); return false
            }
            // staged ersätts i sin helhet; active rörs först vid nästa panelöppning.
            deleteTree(stagedDir)
            if (!tmpDir.renameTo(stagedDir)) {
                Log.w(TAG, "kunde inte lägga undan bundlen")
                deleteTree(tmpDir); return false
            }
            stagedVersionFile.writeText(version.toString())
            Log.i(TAG, "webappversion $version nedladdad och verifierad — tas i bruk vid nästa panelöppning")
            true
        } catch (e: Exception) {
            Log.w(TAG, "OTA-kontroll misslyckades", e)
            false
        }
    }

    private fun hämtManifest(base: String, deviceId: String, token: String): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$base/api/v1/webapp/manifest").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
                setRequestProperty("authorization", "Bearer $deviceId.$token")
            }
            if (conn.responseCode != 200) null
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun laddaNer(base: String, deviceId: String, token: String, mål: File): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$base/api/v1/webapp/bundle").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
                setRequestProperty("authorization", "Bearer $deviceId.$token")
            }
            if (conn.responseCode != 200) return false
            mål.delete()
            var total = 0L
            conn.inputStream.use { input ->
                FileOutputStream(mål).use { out ->
                    val buf = ByteArray(16384)
                    var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        total += n
                        if (total > MAX_BUNDLE_BYTES) throw IOException("bundlen är orimligt stor")
                        out.write(buf, 0, n)
                    }
                }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "nedladdning misslyckades", e)
            mål.delete(); false
        } finally {
            conn?.disconnect()
        }
    }

    private fun verifieraSignatur(version: Int, sha256: String, signaturB64: String): Boolean {
        return try {
            val msg = "$version\n$sha256\n".toByteArray(Charsets.UTF_8)
            val pub = KeyFactory.getInstance(SIGNATURE_ALG)
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)))
            val s = Signature.getInstance(SIGNATURE_ALG)
            s.initVerify(pub); s.update(msg)
            s.verify(Base64.decode(signaturB64, Base64.DEFAULT))
        } catch (e: Exception) {
            Log.w(TAG, "signaturkontrollen kunde inte utföras", e)
            false
        }
    }

    private fun sha256Av(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536); var n: Int
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun packaUpp(zip: File, mål: File): Boolean {
        return try {
            val målRot = mål.canonicalPath + File.separator
            ZipInputStream(zip.inputStream().buffered()).use { zis ->
                var entry: ZipEntry? = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val ut = File(mål, entry.name)
                        if (!ut.canonicalPath.startsWith(målRot)) // path-traversal-vakt (zip slip)
                            throw IOException("posten pekar utanför målkatalogen: ${entry.name}")
                        ut.parentFile?.mkdirs()
                        FileOutputStream(ut).use { out ->
                            val buf = ByteArray(32768); var n: Int; var skrivet = 0L
                            while (zis.read(buf).also { n = it } >= 0) {
                                skrivet += n
                                if (skrivet > MAX_ENTRY_BYTES) throw IOException("posten är orimligt stor: ${entry.name}")
                                out.write(buf, 0, n)
                            }
                        }
                    }
                    zis.closeEntry(); entry = zis.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "uppackning misslyckades", e)
            false
        }
    }

    /** Släng den nedladdade bundlen och återgå till den inbakade webappen (manuell rollback). */
    @Synchronized
    fun revertToBuiltIn() {
        deleteTree(activeDir); deleteTree(stagedDir)
        versionFile.delete(); stagedVersionFile.delete()
        Log.i(TAG, "återgått till den inbakade webappen")
    }

    private fun deleteTree(f: File) {
        if (!f.exists()) return
        if (f.isDirectory) f.listFiles()?.forEach { deleteTree(it) }
        f.delete()
    }

    companion object {
        private const val TAG = "FbpWebappUpdate"
        private const val TIMEOUT_MS = 20_000
        private const val MAX_BUNDLE_BYTES = 64L * 1024 * 1024
        private const val MAX_ENTRY_BYTES = 32L * 1024 * 1024

        // Den publika delen av signeringsnyckeln (Ed25519). Nyckelparet hör till
        // serverns stand-in i stubs/; en riktig driftsättning lägger sin egen publika nyckel här.
        private const val SIGNATURE_ALG = "Ed25519"
        private const val PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEAGMDCPVhqrTQud0dReC0QfuB19mXAv1yvVrU+JstMIdg=" // base64 av X.509 SubjectPublicKeyInfo
    }
}
