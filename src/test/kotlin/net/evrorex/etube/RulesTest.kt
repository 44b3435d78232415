/*
 * Plain unit tests of the rules in the model and services: how DeviceStatus turns its dial fields
 * into a tuning state and a strength, how DemoRadio lands on stations, keeps presets apart and
 * snaps the carrier, and how FirmwareService compares versions and chooses updates.
 */
package net.evrorex.etube

import net.evrorex.etube.model.DeviceStatus
import net.evrorex.etube.model.FirmwareInfo
import net.evrorex.etube.model.TuningState
import net.evrorex.etube.service.DemoRadio
import net.evrorex.etube.service.FirmwareService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the radio screens rest on: tuning state, the demo's dial, presets, carrier, firmware. */
class RulesTest {
    /**
     * The defaults describe a radio with a dial, nearest station 1 and no detune, so each test
     * varies a single field.
     */
    private fun status(lo: Int? = 1_000_000, nearest: Int? = 1, detune: Int? = 0) =
        DeviceStatus(dialLoHz = lo, dialNearest = nearest, dialDetuneHz = detune)

    @Test fun tuningStateFollowsDialNearestAndDetune() {
        assertEquals(TuningState.NoDial, status(lo = null).tuningState)
        // A negative reading counts as no dial, just as null does.
        assertEquals(TuningState.NoDial, status(lo = -5).tuningState)
        assertEquals(TuningState.BetweenStations, status(nearest = 0).tuningState)
        // A detune of 3000 Hz either way is still on tune, and 3001 Hz is off tune. A missing
        // detune also counts as on tune.
        assertEquals(TuningState.OnTune(1), status(detune = -3000).tuningState)
        assertEquals(TuningState.OnTune(1), status(detune = null).tuningState)
        assertEquals(TuningState.OffTune(1, 3001), status(detune = 3001).tuningState)
    }

    @Test fun tuningStrengthFallsToZeroAt30kHz() {
        assertEquals(1f, status().tuningStrength)
        // 15 000 Hz off is half of 30 kHz, which gives 0.5. At 40 kHz the strength stays at 0, and
        // a missing detune also gives 0, even though its state is OnTune.
        assertEquals(0.5f, status(detune = -15_000).tuningStrength)
        assertEquals(0f, status(detune = 40_000).tuningStrength)
        assertEquals(0f, status(detune = null).tuningStrength)
        assertEquals(0f, status(nearest = 0).tuningStrength)
    }

    @Test fun demoDialLandsOnlyWithin3kHzAndLeavesTheStationInAGap() {
        val radio = DemoRadio()
        // 3001 Hz above the station misses the 3 kHz window, while 3000 Hz below lands on station
        // 1. Moving 30 kHz away keeps the station, and 1 300 000 Hz clears both the id and the
        // name.
        radio.setDialLo(1198400 + 3001)
        assertEquals(0, radio.stationId)
        radio.setDialLo(1198400 - 3000)
        assertEquals(1 to "Radio Endingen", radio.stationId to radio.stationName)
        radio.setDialLo(1198400 + 30_000)
        assertEquals(1, radio.stationId)
        radio.setDialLo(1300000)
        assertEquals(0 to "", radio.stationId to radio.stationName)
        // Once no station is near, the status JSON reports dial_nearest as 0.
        assertTrue(radio.buildStatusJson().contains("\"dial_nearest\":0"))
    }

    @Test fun presetsKeep50kHzApart() {
        val radio = DemoRadio()
        // Slot 3 at 49 999 Hz from station 1's 1 198 400 answers 409 naming conflict_id 1, while
        // exactly 50 000 Hz is accepted, so presets must be at least 50 kHz apart.
        assertEquals(409, radio.handleAssign(3, 1198400 + 49_999).first)
        assertTrue(radio.handleAssign(3, 1198400 + 49_999).second.contains("\"conflict_id\":1"))
        assertEquals(200, radio.handleAssign(3, 1198400 + 50_000).first)
        assertEquals(400, radio.handleAssign(5, 700_000).first)
        radio.setDialLo(0)
        // A null frequency asks for the dial reading, and with the dial at 0 there is none, which
        // the body says.
        assertTrue(radio.handleAssign(4, null).second.contains("no dial reading"))
        radio.setDialLo(1198400)
        // Assigning 0 clears slot 1's frequency, and the radio, which sat on that station's
        // reading, drops to station 0.
        radio.handleAssign(1, 0)
        assertEquals(0 to 0, radio.presets[0].loHz to radio.stationId)
    }

    @Test fun carrierSnapsToTheTuningStepWithinRange() {
        val radio = DemoRadio()
        // 455 000 Hz snaps to 455 017 Hz. Requests of 379 999 or 520 001 Hz get 400 and leave the
        // carrier unchanged.
        assertEquals(200 to 455017, radio.handleSetCarrier(455_000).first to radio.ifHz)
        assertEquals(400, radio.handleSetCarrier(379_999).first)
        assertEquals(400, radio.handleSetCarrier(520_001).first)
        assertEquals(455017, radio.ifHz)
    }

    @Test fun firmwareVersionsCompareAsNumbers() {
        // Parts compare as numbers, so 10 beats 9 and 2 loses to 10. A missing part counts as
        // zero, so 2.0 equals 2.0.0.
        assertTrue(FirmwareService.compareVersions("1.0.10", "1.0.9") > 0)
        assertTrue(FirmwareService.compareVersions("1.2", "1.10") < 0)
        assertEquals(0, FirmwareService.compareVersions("2.0", "2.0.0"))
    }

    @Test fun updatesAreNewerImagesOfTheSameModelNewestFirst() {
        val catalog = listOf(
            FirmwareInfo("a", "EABC80v2", "1.0.9"),
            FirmwareInfo("b", "EABC80v2", "1.0.10"),
            FirmwareInfo("c", "EABC90", "2.0.0"),
            FirmwareInfo("d", "EABC80v2", "1.1.0"),
            FirmwareInfo("e", "EABC80v2", "1.0.8"),
        )
        // Only EABC80v2 images newer than 1.0.9 are kept, newest first: 1.1.0, then 1.0.10. 1.0.9
        // and 1.0.8 drop out, and EABC90 is another model.
        assertEquals(listOf("d", "b"), FirmwareService.updatesFor(catalog, "EABC80v2", "1.0.9").map { it.file })
        // availableUpdate picks the newest of these. At 1.1.0 nothing is newer, so it gives null.
        assertEquals("d", FirmwareService().availableUpdate(catalog, "EABC80v2", "1.0.9", isDemo = true)?.file)
        assertEquals(null, FirmwareService().availableUpdate(catalog, "EABC80v2", "1.1.0", isDemo = false))
    }
}
