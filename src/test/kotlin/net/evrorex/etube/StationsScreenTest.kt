package net.evrorex.etube

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import net.evrorex.etube.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StationsScreenTest : AppTestBase() {
    /**
     * Finds a text field by its label, matched as a substring, among the nodes that accept
     * SetText.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * The Edit button inside the row that holds Slot 5. Each read of the getter scrolls the list
     * there before the node is used.
     */
    private val editSlot5 get() = compose.onNode(hasContentDescription("Edit") and hasAnyAncestor(hasText("Slot 5")))
        .also { scrollTo("Slot 5") }

    private fun openStations() {
        openKitchen()
        tap("Stations")
        waitFor("Radio Endingen")
    }

    @Test fun addEditAndDeleteASlot() {
        openStations()
        // scrollTo fails when no row matches, so reaching Slot 20 first shows that the list runs
        // to the twentieth slot.
        scrollTo("Slot 20")
        scrollTo("Slot 5")
        // Tapping an empty slot opens the Add station dialog.
        tap("Slot 5")
        assertTrue(shown("Add station"))
        field("Name").setText("Test FM")
        field("Stream URL").setText("http://streams.example/test.mp3")
        tap("Save")
        waitFor("Saved on the radio: Test FM")
        assertEquals("http://streams.example/test.mp3", radio.radio.presets[4].url)
        tap(editSlot5)
        assertTrue(shown("Edit station"))
        field("Name").setText("Test FM 2")
        tap("Save")
        waitFor("Test FM 2")
        assertEquals("Test FM 2", radio.radio.presets[4].name)
        tap(editSlot5)
        tap("Delete")
        // Delete empties the slot on the radio, and the list then drops the name.
        Host.waitUntil { radio.radio.presets[4].isEmpty }
        assertFalse(shown("Test FM 2"))
    }

    @Test fun playingASlotMakesItNowPlaying() {
        openStations()
        tap("Klassik")
        waitFor("Now playing: Klassik")
        // Klassik sits in slot 4, so the radio's station id becomes 4.
        assertEquals(4, radio.radio.stationId)
    }

    @Test fun slotGoesOnAndOffTheDialButNotTooClose() {
        openStations()
        tap(compose.onNodeWithContentDescription("Put preset 3 on the dial"))
        // Putting preset 3 on the dial assigns it at the current reading, which shows as 612.00
        // kHz.
        waitFor("Jazz Lounge is on the dial at 612.00 kHz")
        tap(compose.onNodeWithContentDescription("Take preset 3 off the dial"))
        waitFor("Jazz Lounge is off the dial")
        // 40 kHz below Radio Endingen is within the 50 kHz spacing, so the radio refuses, and the
        // screen names the station in the way.
        radio.radio.setDialLo(1198400 - 40_000)
        tap(compose.onNodeWithContentDescription("Put preset 3 on the dial"))
        waitFor("Too close to Radio Endingen. Move the dial further and try again.")
    }

    @Test fun searchNeedsThreeCharactersAndAPickFillsASlot() {
        openStations()
        val search = compose.onNodeWithContentDescription("Search")
        field("Search stations").setText("j")
        tap(search)
        assertTrue(shown("Enter at least 3 characters to search."))
        assertNull(radioBrowser.lastUserAgent)
        field("Search stations").setText("zzzz")
        tap(search)
        // A query that matches nothing shows the empty message.
        waitFor("No stations found.")
        field("Search stations").setText("jazz")
        tap(search)
        waitFor("Smooth Jazz Lounge")
        assertTrue(shown("Germany • MP3") && radioBrowser.lastUserAgent!!.startsWith("eTubeRadio/"))
        // The pick is saved into slot 5 on the radio and reported as a click for its station uuid
        // a1b2-0001.
        tap("Jazz Radio Berlin")
        waitFor("Saved on the radio: Jazz Radio Berlin")
        assertEquals("http://streams.example/jazz-berlin.mp3", radio.radio.presets[4].url)
        Host.waitUntil { radioBrowser.clicks["a1b2-0001"] == 1 }
    }
}
