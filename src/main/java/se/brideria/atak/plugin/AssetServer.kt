package se.brideria.atak.plugin

import android.content.res.AssetManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

/**
 * Serverar webappen för https://appassets.androidplatform.net: ur den aktiva
 * nedladdade bundlen när [activeRoot] ger en katalog, annars ur den inbakade
 * webappen i assets. Andra värdar lämnas till WebView:n (null).
 */
class AssetServer(
    private val assets: AssetManager,
    private val activeRoot: () -> File?,
) {
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        if (request.url.host != HOST) return null
        val path = request.url.path.orEmpty().trimStart('/').ifEmpty { "index.html" }
        val root = activeRoot()
        val data = try {
            if (root != null) File(root, path).inputStream() else assets.open("$ASSET_DIR/$path")
        } catch (e: IOException) {
            return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        return WebResourceResponse(mimeType(path), "UTF-8", data)
    }

    private fun mimeType(path: String): String =
        MIME_TYPES[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    companion object {
        private const val HOST = "appassets.androidplatform.net"
        private const val ASSET_DIR = "web"
        private val MIME_TYPES = mapOf(
            "html" to "text/html",
            "js" to "text/javascript",
            "css" to "text/css",
            "json" to "application/json",
            "svg" to "image/svg+xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "woff2" to "font/woff2",
            "webmanifest" to "application/manifest+json",
        )
    }
}
