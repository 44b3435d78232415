package net.evrorex.etube

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import net.evrorex.etube.stubs.FirmwareStandIn
import net.evrorex.etube.stubs.Host
import net.evrorex.etube.stubs.RadioBrowserStandIn
import net.evrorex.etube.stubs.RadioStandIn
import net.evrorex.etube.viewmodel.DeviceScannerViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * MainActivity as the start runs it: stand-ins on 127.0.0.1, Wi-Fi up. The window is taller than
 * Robolectric's default but no wider: wider ones freeze dialogs that hold a text field (Robolectric
 * issue 8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h740dp")
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val radio = RadioStandIn("Kitchen")
    /**
     * Open, so a subclass may replace it; launch and close start, register and stop whatever
     * instance this yields.
     */
    open val firmware = FirmwareStandIn()
    val radioBrowser = RadioBrowserStandIn()
    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Looked up anew on every read: onActivity runs the block on the main thread and returns only
     * afterwards, so vm is set before it is returned.
     */
    val viewModel: DeviceScannerViewModel get() {
        lateinit var vm: DeviceScannerViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[DeviceScannerViewModel::class.java] }
        return vm
    }

    @Before fun launch() {
        // The servers start before their urls go into the app's settings, and Host.useStandIns
        // must run before launch.
        listOf(radio, firmware, radioBrowser).forEach { it.start() }
        Host.useStandIns(firmware, radioBrowser)
        scenario = Host.launch()
        // Wi-Fi comes up after launch, so the running app sees the network arrive.
        Host.wifiUp()
    }

    @After fun close() {
        // The activity closes first, then the servers it was talking to stop.
        scenario.close()
        listOf(radio, firmware, radioBrowser).forEach { it.stop() }
    }

    /**
     * True when at least one node in the merged tree has the text; matching is exact unless
     * substring is set. Unlike onNodeWithText, it never fails on zero or several matches.
     */
    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls shown through Host.waitUntil, which moves the main clock 100 ms per step and fails
     * after 10 s of real time.
     */
    fun waitFor(text: String, substring: Boolean = false) = Host.waitUntil { shown(text, substring) }

    /**
     * onNodeWithText fails when no node or more than one node has this exact text, so the label
     * must be unique on screen.
     */
    fun tap(text: String) = tap(compose.onNodeWithText(text))

    fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        Host.settle()
    }

    /** Sets a field's text through its SetText action. */
    fun SemanticsNodeInteraction.setText(text: String) {
        // SetText replaces the field's whole content rather than appending, so each call leaves
        // exactly the given text.
        performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
        Host.settle()
    }

    /** Scrolls the screen's list to [text]. */
    fun scrollTo(text: String) {
        // onNode fails unless exactly one node on screen can scroll to a child. Matching is by
        // substring, so a row whose text only contains the given text is found too.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }

    fun openKitchen() {
        Host.announce("Kitchen", radio.port)
        waitFor("EABC80v2 • v1.0.9")
        tap("Kitchen")
    }

    fun openDemo() {
        // The demo radio needs no server, and it shows the same model and version line.
        tap("Try demo")
        waitFor("EABC80v2 • v1.0.9")
        tap("eTube Demo Radio")
    }
}
