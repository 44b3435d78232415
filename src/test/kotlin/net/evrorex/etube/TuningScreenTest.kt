package net.evrorex.etube

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TuningScreenTest : AppTestBase() {
    @Test fun showsEyeReadoutCaptionScaleAndStationsAndFollowsTheDial() {
        openKitchen()
        tap("Tuning")
        compose.onNodeWithContentDescription("Tuning strength").assertExists()
        assertTrue(shown("612.00 kHz") && shown("Between stations"))
        scrollTo("Radio Seefunk")
        // These values match the dial reading minus the 473010 Hz carrier: 1 198 400 - 473 010 =
        // 725 390 Hz, shown as 725.39 kHz. Likewise, 20 kHz higher shows as 745.39 kHz.
        assertTrue(shown("725.39 kHz") && shown("1007.99 kHz"))
        radio.radio.setDialLo(1198400 + 20_000)
        waitFor("745.39 kHz")
        assertTrue(shown("20.0 kHz above Radio Endingen"))
    }

    @Test fun demoKnobMovesTheDialAndLandsOnAPreset() {
        openDemo()
        tap("Tuning")
        // One fine-tune step moves the readout by 1 kHz, from 612.00 to 613.00.
        tap(compose.onNodeWithContentDescription("Fine-tune up"))
        waitFor("613.00 kHz")
        // SetProgress takes the slider value in Hz. 725 390 is Radio Endingen's readout, so the
        // demo lands on station 1, and the screen then shows 725.40 kHz.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(725_390f) }
        waitFor("725.40 kHz")
        assertEquals(1, viewModel.repository.getDemoRadio()!!.stationId)
        assertTrue(shown("Radio Endingen"))
    }

    @Test fun tappingAStationAssignsAndPlaysItUnlessTooClose() {
        openKitchen()
        tap("Tuning")
        scrollTo("Jazz Lounge")
        tap("Jazz Lounge")
        waitFor("Assigned & playing: Jazz Lounge")
        assertEquals(3, radio.radio.stationId)
        // Slot 3 takes the current dial reading, 1 085 010 Hz, which is the 612.00 kHz readout
        // plus the 473.01 kHz carrier.
        assertEquals(1085010, radio.radio.presets[2].loHz)
        tap(compose.onNodeWithContentDescription("Take preset 3 off the dial"))
        waitFor("Cleared: Jazz Lounge")
        // 40 kHz below Endingen's preset is inside the 50 kHz spacing, so Klassik's assignment
        // fails, and slot 4 keeps no frequency.
        radio.radio.setDialLo(1198400 - 40_000)
        scrollTo("Klassik")
        tap("Klassik")
        waitFor("Failed to assign/play: Klassik")
        assertEquals(0, radio.radio.presets[3].loHz)
    }
}
