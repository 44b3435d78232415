// The app's host here, not part of the app: Robolectric stands in for Android. Its shadows stand in for
// the NSD and connectivity services: this file brings the network up or down and announces radios the
// way NSD would, launches MainActivity, and reads what the screen shows.
package net.evrorex.etube.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import net.evrorex.etube.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    const val SERVICE_TYPE = "_ech81._tcp"

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val nsd get() = shadowOf(app.getSystemService(NsdManager::class.java))
    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /** Points the app's server settings at the stand-ins; call before [launch]. */
    fun useStandIns(firmware: FirmwareStandIn, radioBrowser: RadioBrowserStandIn) {
        System.setProperty("etube.firmware.url", firmware.url)
        System.setProperty("etube.radiobrowser.url", radioBrowser.url)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { idle() }

    /** Network [id] (1 unless given) as the app's callback sees it: Wi-Fi, cellular only, or gone. */
    fun wifiUp() = setTransport(1, NetworkCapabilities.TRANSPORT_WIFI)

    fun cellularOnly(id: Int = 1) =
        setTransport(id, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    fun networkDown(id: Int = 1) {
        connectivity.networkCallbacks.toList().forEach { it.onLost(ShadowNetwork.newInstance(id)) }
        idle()
    }

    private fun setTransport(id: Int, transport: Int, vararg extra: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        (intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED) + extra)
            .forEach { shadowOf(caps).addCapability(it) }
        connectivity.setNetworkCapabilities(ShadowNetwork.newInstance(id), caps)
        idle()
    }

    /** Announces a radio named [name] at 127.0.0.1:[port], as NSD does once it has resolved the service. */
    fun announce(name: String, port: Int) {
        val found = service(name)
        nsd.getDiscoveryListeners(SERVICE_TYPE).orEmpty().forEach { it.onServiceFound(found) }
        val resolved = service(name).apply {
            this.port = port
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
        }
        nsd.getServiceInfoCallbacks(found).orEmpty().forEach { it.onServiceUpdated(resolved) }
        idle()
    }

    /** Withdraws the radio [name], as NSD does when its service is lost. */
    fun lose(name: String) {
        nsd.getDiscoveryListeners(SERVICE_TYPE).orEmpty().forEach { it.onServiceLost(service(name)) }
        idle()
    }

    private fun service(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = SERVICE_TYPE }

    /** Runs what is due on the main thread, [ms] of its clock on. */
    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Waits for [condition], letting the main clock run 100 ms at a step while real HTTP calls answer on
     * their own threads; fails after [timeoutMs] of real time.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
            idle(100)
        }
    }

    /** Lets two seconds of the main clock pass while the radios' answers come in. */
    fun settle() = repeat(20) {
        Thread.sleep(25)
        idle(100)
    }

    /** The texts of the composed tree, dialogs included, one a line; field contents in [ ]. */
    fun screenText(rule: ComposeTestRule): String {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[$it]" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return lines.joinToString("\n")
    }

    /** Writes a PNG of what the activity's window shows (drawn by Robolectric's native graphics). */
    fun writePng(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
