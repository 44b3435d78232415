// The start of the app in its host here, not part of the app: Robolectric launches MainActivity with the
// Wi-Fi network up, the stand-ins of this folder running on 127.0.0.1 and the radio stand-in announced as
// "Kitchen"; it prints what the screen shows and writes a PNG of it (README: the start command).
// -Detube.taps="Kitchen;Tuning" taps those texts (or icon labels) one after another first;
// -Detube.kitchen=false leaves the radio unannounced (the empty state offers Try demo);
// -Detube.png=FILE sets the picture's file (default target/etube-screen.png).
package net.evrorex.etube.stubs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h740dp")
class EtubeHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val radio = RadioStandIn("Kitchen").apply { start() }
        val firmware = FirmwareStandIn().apply { start() }
        val radioBrowser = RadioBrowserStandIn().apply { start() }
        Host.useStandIns(firmware, radioBrowser)
        Host.launch().use { scenario ->
            Host.wifiUp()
            println("== Before any radio is found ==\n" + Host.screenText(compose))
            if (System.getProperty("etube.kitchen") != "false") {
                Host.announce("Kitchen", radio.port)
                Host.waitUntil { Host.screenText(compose).contains("EABC80v2") }
            }
            for (tap in System.getProperty("etube.taps").orEmpty().split(';').filter { it.isNotBlank() }) {
                val target = hasClickAction() and (hasText(tap) or hasContentDescription(tap))
                compose.onAllNodes(target).onFirst().performClick()
                Host.settle()
                println("== After tapping \"$tap\" ==")
            }
            println("== Screen ==\n" + Host.screenText(compose))
            val png = File(System.getProperty("etube.png") ?: "target/etube-screen.png")
            Host.writePng(scenario, png)
            println("== PNG written to ${png.absolutePath} ==")
        }
        listOf(radio, firmware, radioBrowser).forEach { it.stop() }
    }
}
