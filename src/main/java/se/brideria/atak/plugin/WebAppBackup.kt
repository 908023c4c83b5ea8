package se.brideria.atak.plugin

import android.util.Log
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Roterande textfilsbackup av webbappens tillstånd.
 *
 * Två rotationsfiler (A/B): varje ny backup skrivs över den med äldre ts, aldrig
 * den senast skrivna — så en tidigare giltig snapshot finns kvar om en skrivning
 * blir avbruten. Återställningen väljer den av de två filerna med högst ts som
 * läses tillbaka som giltig JSON.
 */
class WebAppBackup(private val store: FileStore) {

    companion object {
        private const val TAG = "FbpWebAppBackup"

        // Storleksgränser för envelopen, i tecken
        private const val WARN_CHARS = 2_000_000
        private const val MAX_CHARS = 6_000_000

        private const val FILE_A = "backup/state-A.json"
        private const val FILE_B = "backup/state-B.json"
        private const val EXPORT_DIR = "export"
    }

    /** Skriv envelopen till den rotationsfil med äldst ts. true = sparad. */
    @Synchronized
    fun backup(envelopeJson: String): Boolean {
        if (envelopeJson.length > MAX_CHARS) {
            Log.e(TAG, "backup avvisad: ${envelopeJson.length} tecken")
            return false
        }
        if (envelopeJson.length > WARN_CHARS) {
            Log.w(TAG, "backup närmar sig localStorage-kvoten: ${envelopeJson.length} tecken")
        }
        val env = try {
            JSONObject(envelopeJson)
        } catch (_: Exception) {
            Log.w(TAG, "backup: ogiltig JSON")
            return false
        }
        if (!env.has("keys")) return false
        val ts = env.optLong("ts")
        val target = if (tsOf(FILE_A) <= tsOf(FILE_B)) FILE_A else FILE_B
        store.write(target, envelopeJson)
        Log.i(TAG, "backup → $target (${envelopeJson.length} tecken, ts=$ts)")
        return true
    }

    /** Senaste giltiga snapshot (högst ts av de giltiga filerna), eller null. */
    @Synchronized
    fun restore(): String? {
        val a = readValid(FILE_A)
        val b = readValid(FILE_B)
        return when {
            a == null -> b?.second
            b == null -> a.second
            a.first >= b.first -> a.second
            else -> b.second
        }
    }

    /**
     * Exportera senaste snapshoten till en fil under export-katalogen.
     * Returnerar filens absoluta sökväg, eller null om ingen giltig backup finns.
     */
    @Synchronized
    fun export(): String? {
        val content = restore() ?: return null
        val name = "$EXPORT_DIR/brideria-${
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        }.json"
        store.write(name, content)
        val path = File(store.root, name).absolutePath
        Log.i(TAG, "export skriven: $path")
        return path
    }

    private fun tsOf(name: String): Long = readValid(name)?.first ?: 0L

    /** (ts, rå JSON) om filen finns och är en envelope med keys, annars null. */
    private fun readValid(name: String): Pair<Long, String>? {
        val text = store.read(name) ?: return null
        return try {
            val env = JSONObject(text)
            if (!env.has("keys")) null else Pair(env.optLong("ts"), text)
        } catch (_: Exception) {
            null
        }
    }
}
