package net.evrorex.etube

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import net.evrorex.etube.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Test

class RadioSetupScreenTest : AppTestBase() {
    /**
     * A getter, so each use finds the one node on the current screen that accepts SetText.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    @Test fun carrierIsSetAndTheAchievedValueShown() {
        openDemo()
        tap("Radio setup")
        waitFor("Now: 473.01 kHz")
        // The entry is in kHz. The radio snaps 455 to 455017 Hz, which the screen rounds to 455.02
        // kHz.
        field.setText("455")
        tap("Save")
        waitFor("The radio achieved 455017 Hz")
        waitFor("Now: 455.02 kHz")
    }

    @Test fun carrierOutOfRangeIsRefusedAndAnEmptyFieldNotSent() {
        openKitchen()
        tap("Radio setup")
        // Save stays disabled while the field is empty, so an empty value is never sent.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field.setText("600")
        tap("Save")
        waitFor("The radio refused the request.")
        // 600 kHz lies beyond the range the radio accepts (RulesTest refuses 520 001 Hz), so the
        // carrier keeps its starting value of 473010 Hz.
        assertEquals(473010, radio.radio.ifHz)
    }

    @Test fun volumeSliderSetsTheRadiosVolume() {
        openKitchen()
        tap("Radio setup")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        Host.waitUntil { radio.radio.volume == 5 }
        waitFor("5")
    }
}
