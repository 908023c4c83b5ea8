package se.brideria.atak.plugin

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import se.brideria.atak.plugin.example.ExampleHost
import java.time.Duration

/**
 * Each test starts with the plug-in started by the example host and its panel open. The plug-in's
 * package is instrumented so that its System.currentTimeMillis() follows the looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["se.brideria.atak.plugin"])
abstract class StartedPlugin {
    lateinit var host: ExampleHost
    val native: NativeBridge get() = host.native

    @Before
    fun startPlugin() {
        host = ExampleHost.create()
        host.plugin.onStart()
        host.tap()
    }

    @After
    fun stopPlugin() {
        if (host.toolbarItems.isNotEmpty()) host.plugin.onStop()
    }

    fun restart() {
        host.plugin.onStop()
        host.plugin.onStart()
        host.tap()
    }

    /** Runs what is due on every live looper: the plug-in's threads and the main thread. */
    fun settle() = repeat(3) {
        ShadowLooper.getAllLoopers().filter { it.thread.isAlive }.forEach { shadowOf(it).idle() }
    }

    fun advance(d: Duration) {
        ShadowSystemClock.advanceBy(d)
        settle()
    }

    /** Waits, in real time, for what the plug-in's own threads do (HTTP, sockets). */
    fun <T : Any> await(value: () -> T?): T {
        repeat(200) {
            settle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("gave up waiting")
    }
}
