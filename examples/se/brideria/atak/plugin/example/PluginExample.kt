package se.brideria.atak.plugin.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start: ATAK starts the plug-in, the user taps its toolbar item, ATAK stops it. */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    @Test
    fun run() {
        val host = ExampleHost.create()
        host.plugin.onStart()
        host.tap()
        val url = shadowOf(host.webView).lastLoadedUrl
        println("panel loaded: $url")
        println("page served: " + host.fetch(url)!!.data.bufferedReader().use { it.readLine() })
        host.plugin.onStop()
        println("stopped, toolbar items left: ${host.toolbarItems.size}")
    }
}
