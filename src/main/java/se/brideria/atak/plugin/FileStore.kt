package se.brideria.atak.plugin

import android.util.Log
import com.atakmap.coremap.filesystem.FileSystemUtils
import java.io.File

/**
 * Krypterad fillagring via [Crypto].
 *
 * Rotkatalog: ATAK:s verktygskatalog, med fallback till en katalog under
 * `fallbackParent` om den första inte går att skriva i.
 *
 * Skrivning sker till en tmp-fil som sedan byter namn till målfilen, så att
 * en avbruten skrivning kan återhämtas vid nästa läsning.
 */
class FileStore(fallbackParent: File) {
    /** Den faktiska rotkatalogen. */
    val root: File

    init {
        val candidates = mutableListOf<File>()
        try {
            @Suppress("DEPRECATION")
            candidates.add(FileSystemUtils.getItem(TOOLS_DIR))
        } catch (e: Exception) {
            Log.w(TAG, "FileSystemUtils.getItem misslyckades", e)
        }
        candidates.add(File(fallbackParent, "brideria"))
        // Pröva med en skrivning — en katalog vi inte kan skriva i är värdelös.
        root = candidates.firstOrNull { probe(it) } ?: candidates.last()
        Log.i(TAG, "lagringsrot: ${root.absolutePath}")
    }

    private fun probe(dir: File): Boolean {
        return try {
            dir.mkdirs()
            val f = File(dir, ".probe")
            f.writeText("ok")
            // The result of delete is not checked, so a leftover .probe file can remain.
            f.delete()
            true
        } catch (e: Exception) {
            Log.w(TAG, "kan inte skriva i ${dir.absolutePath}")
            false
        }
    }

    @Synchronized
    fun read(name: String): String? {
        val f = File(root, name)
        val tmp = File(root, "$name.tmp")
        // Om en tidigare skrivning dog mitt i renamen: primärfilen saknas men
        // tmp finns → återhämta. Bättre den nyaste helhetsvyn än inget.
        if (!f.exists() && tmp.exists() && !tmp.renameTo(f)) {
            Log.w(TAG, "tmp-återhämtning misslyckades för $name")
        }
        return try {
            // A decryption failure yields null just like a missing file, so callers cannot tell
            // the two apart.
            if (f.exists()) Crypto.decrypt(f.readText()) else null
        } catch (e: Exception) {
            Log.e(TAG, "läsning av $name misslyckades", e)
            null
        }
    }

    @Synchronized
    fun write(name: String, content: String) {
        try {
            // The name may include subdirectories, which are created here.
            File(root, name).parentFile?.mkdirs()
            val tmp = File(root, "$name.tmp")
            tmp.writeText(Crypto.encrypt(content))
            val f = File(root, name)
            // The old file is deleted before the rename, so for a moment only tmp holds the data.
            // read() recovers from that state.
            if (f.exists() && !f.delete()) {
                Log.w(TAG, "kunde inte radera gamla $name")
            }
            if (!tmp.renameTo(f)) {
                Log.e(TAG, "rename till $name misslyckades — data ligger kvar i tmp")
            }
        } catch (e: Exception) {
            Log.e(TAG, "skrivning av $name misslyckades", e)
        }
    }

    companion object {
        private const val TAG = "FbpFileStore"
        private const val TOOLS_DIR = "tools/brideria"
    }
}
