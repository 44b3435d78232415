/*
 * Tests the radios list: NSD discovery running only while the activity is resumed, back
 * navigation, the empty state's network messages, the demo entry, and a radio that is announced,
 * renamed, lost, moved and finally dropped. Discovery is observed through Robolectric's NsdManager
 * shadow, and Host supplies the announcements and network changes.
 */
package net.evrorex.etube

import android.net.nsd.NsdManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import net.evrorex.etube.stubs.Host
import net.evrorex.etube.stubs.RadioStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RadiosScreenTest : AppTestBase() {
    /**
     * Lists the discovery listeners registered for the radio service type; orEmpty counts a
     * missing entry as none.
     */
    private fun discoveryListeners() = shadowOf(
        ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(NsdManager::class.java),
    ).getDiscoveryListeners(Host.SERVICE_TYPE).orEmpty()

    @Test fun opensOnRadiosAndScansWhileResumed() {
        assertTrue(shown("Radios"))
        assertEquals(1, discoveryListeners().size)
        // Dropping to STARTED pauses the activity, and discovery must stop. On resume it must
        // return with exactly one listener, not two.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(discoveryListeners().isEmpty())
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(1, discoveryListeners().size)
    }

    @Test fun everyBackReturnsOneStepAndTheListScansOnce() {
        openDemo()
        tap("Tuning")
        // System back from Tuning goes back only one screen, to the device screen where Rename
        // radio shows. The toolbar Back then returns to the list.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        Host.settle()
        assertTrue(shown("Rename radio"))
        tap(compose.onNodeWithContentDescription("Back"))
        assertTrue(shown("eTube Demo Radio") && shown("End demo"))
        // Coming back to the list must not register a second discovery listener.
        assertEquals(1, discoveryListeners().size)
    }

    @Test fun emptyStateFollowsTheNetwork() {
        assertTrue(shown("Searching for radios…"))
        // A second, cellular network comes and goes while Wi-Fi stays up.
        Host.cellularOnly(id = 2)
        Host.networkDown(id = 2)
        assertTrue(shown("Searching for radios…"))
        // Network 1 itself now reports cellular only, which shows No Wi-Fi. Once it is lost, No
        // network shows, and the demo is still offered.
        Host.cellularOnly()
        assertTrue(shown("No Wi-Fi"))
        Host.networkDown()
        assertTrue(shown("No network"))
        assertTrue(shown("Try demo"))
    }

    @Test fun demoIsListedUntilItEnds() {
        tap("Try demo")
        waitFor("EABC80v2 • v1.0.9")
        // The demo is tagged DEMO and starts between stations.
        assertTrue(shown("eTube Demo Radio") && shown("DEMO") && shown("Between stations"))
        tap("End demo")
        assertFalse(shown("eTube Demo Radio"))
        assertTrue(shown("Searching for radios…"))
    }

    @Test fun announcedRadioIsPolledAndDroppedWhenLost() {
        Host.announce("Kitchen", radio.port)
        waitFor("EABC80v2 • v1.0.9")
        radio.radio.handleSetName("Kitchen radio")
        waitFor("Kitchen radio")
        // Losing the service removes the radio at once, without waiting for failed polls.
        Host.lose("Kitchen")
        assertFalse(shown("Kitchen radio"))
        Host.announce("Kitchen", radio.port)
        waitFor("Kitchen radio")
        // The radio moves to a new address; polls follow it there.
        val moved = RadioStandIn("Kitchen moved").apply { start() }
        radio.stop()
        Host.announce("Kitchen", moved.port)
        waitFor("Kitchen moved")
        moved.stop()
        // Three failed polls, two seconds apart, drop it.
        Host.waitUntil(timeoutMs = 30_000) { !shown("Kitchen moved") }
        assertTrue(shown("Searching for radios…"))
    }

    @Test fun updateBadgeShowsTheNewerImage() {
        tap("Try demo")
        // The demo runs v1.0.9 and the firmware catalog holds 1.0.10, so the badge shows the newer
        // version.
        waitFor("v1.0.10")
    }
}
