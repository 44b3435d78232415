package net.evrorex.etube

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceScreenTest : AppTestBase() {
    @Test fun showsPlayingDialAndTuning() {
        openDemo()
        assertTrue(shown("Nothing playing") && shown("612.00 kHz") && shown("EABC80v2 • v1.0.9"))
        // 1198400 is Radio Endingen's dial reading here. At 10 000 Hz above it, the screen shows
        // the offset, while 1 000 Hz below falls within the 3 kHz landing window, so the station
        // plays.
        viewModel.setDemoDial(1198400 + 10_000)
        waitFor("10.0 kHz above Radio Endingen")
        viewModel.setDemoDial(1198400 - 1_000)
        waitFor("Mel & Kim", substring = true)
        assertTrue(shown("Radio Endingen"))
    }

    @Test fun dialNotDetectedOnARadioWithoutDial() {
        // The reading is zeroed before the radio is announced, so the first status the app fetches
        // already reports no dial.
        radio.radio.setDialLo(0)
        openKitchen()
        assertTrue(shown("Dial not detected"))
    }

    @Test fun renameNeedsANameAndRenamesTheRadio() {
        openKitchen()
        tap("Rename radio")
        val field = compose.onNode(hasSetTextAction())
        // A blank name of one space leaves OK disabled, so the check is for blank, not only for
        // empty.
        field.setText(" ")
        compose.onNodeWithText("OK").assertIsNotEnabled()
        field.setText("Attic")
        tap("OK")
        waitFor("Attic")
        assertEquals("Attic", radio.radio.deviceName)
    }

    @Test fun factoryResetOfTheDemoSaysSo() {
        openDemo()
        // Puts the demo on a station first, so the reset has something to undo; afterwards the
        // screen shows Nothing playing again.
        viewModel.setDemoDial(1198400)
        waitFor("Mel & Kim", substring = true)
        tap("Factory reset")
        assertTrue(shown("This puts the demo radio back to its first state."))
        tap("Reset")
        waitFor("The demo radio is back to its first state.")
        assertTrue(shown("Reset complete"))
        tap("OK")
        assertTrue(shown("Nothing playing"))
    }

    @Test fun firmwareUpdateDownloadsAndUploadsWithProgress() {
        val progress = Collections.synchronizedList(mutableListOf<Float>())
        openKitchen()
        // Unconfined starts the collector on this thread and runs it up to its first suspension,
        // so collection is under way before the update starts. Every value of every map that
        // updateProgress emits goes into the synchronized list.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { viewModel.updateProgress.collect { it.values.forEach(progress::add) } }
        tap("Update to v1.0.10")
        assertTrue(shown("Update Kitchen from v1.0.9 to v1.0.10?", substring = true))
        tap("Update")
        waitFor("OK")
        watch.cancel()
        assertTrue(shown("Firmware update"))
        // More than one value shows that intermediate progress was reported, and the last value of
        // 1f marks the finished upload.
        assertTrue(progress.size > 1 && progress.last() == 1f)
    }

    @Test fun firmwareThatCannotBeDownloadedFails() {
        firmware.images.clear()
        openKitchen()
        tap("Update to v1.0.10")
        tap("Update")
        waitFor("Update failed")
    }
}
