package net.evrorex.etube

import com.sun.net.httpserver.HttpExchange
import kotlinx.coroutines.runBlocking
import net.evrorex.etube.model.DeviceError
import net.evrorex.etube.model.FirmwareInfo
import net.evrorex.etube.service.DeviceClient
import net.evrorex.etube.service.FirmwareService
import net.evrorex.etube.service.RadioBrowserClient
import net.evrorex.etube.stubs.FirmwareStandIn
import net.evrorex.etube.stubs.RadioBrowserStandIn
import net.evrorex.etube.stubs.RadioStandIn
import net.evrorex.etube.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** DeviceClient, FirmwareService and RadioBrowserClient over real HTTP against the stand-ins. */
class ServiceClientsTest {
    /** A server that gives every request the same answer. */
    private class Fixed(val code: Int, val body: String) : StandInServer() {
        override fun answer(exchange: HttpExchange) = json(code, body)
    }

    /**
     * The server stops in finally, even when an assertion inside the block fails.
     */
    private fun <T> serving(server: StandInServer, block: suspend (String) -> T): T {
        server.start()
        try {
            return runBlocking { block(server.url) }
        } finally {
            server.stop()
        }
    }

    /**
     * Returns what the suspending call threw, or null if it returned normally. runCatching catches
     * every Throwable, assertion errors included.
     */
    private fun error(block: suspend () -> Unit): Throwable? = runBlocking { runCatching { block() }.exceptionOrNull() }

    @Test fun deviceClientMapsTheRadiosRefusals() {
        val standIn = RadioStandIn()
        serving(standIn) { url ->
            val client = DeviceClient(url)
            // 40 000 Hz below station 1 is within 50 kHz, so assigning slot 3 at the dial is
            // refused, naming conflict 1.
            standIn.radio.setDialLo(1198400 - 40_000)
            assertEquals(1, (error { client.assign(3) } as DeviceError.TooCloseToPreset).conflictId)
            standIn.radio.setDialLo(0)
            assertEquals(DeviceError.NoDialReading, error { client.assign(3) })
            val rejected = error { client.playStation(7) } as DeviceError.Rejected
            assertTrue(rejected.code == 400 && rejected.body.contains("empty slot"))
        }
        // serving has stopped the server, so the same url no longer answers, and the client
        // reports Unreachable.
        assertEquals(DeviceError.Unreachable, error { DeviceClient(standIn.url).fetchStatus() })
        // A 409 whose error is no dial reading maps to NoDialReading even when it also carries a
        // conflict_id. A 409 whose body is not that JSON comes back as Rejected with its code.
        serving(Fixed(409, """{"error":"no dial reading","conflict_id":2}""")) { url ->
            assertEquals(DeviceError.NoDialReading, error { DeviceClient(url).assign(1) })
        }
        serving(Fixed(409, "busy")) { url ->
            assertEquals(409, (error { DeviceClient(url).assign(1) } as DeviceError.Rejected).code)
        }
    }

    @Test fun deviceClientPadsStationsToTwentySlots() {
        // Id 2 comes twice, and the later entry B is the one kept. Ids 21 and 0 lie outside 1..20
        // and are dropped. The result holds slots 1 to 20, empty wherever nothing came.
        val body = """[{"id":2,"name":"A"},{"id":2,"name":"B"},{"id":21,"name":"X"},{"id":0,"name":"Y"}]"""
        val stations = serving(Fixed(200, body)) { DeviceClient(it).fetchStations() }
        assertEquals((1..20).toList(), stations.map { it.id })
        assertEquals("B", stations[1].name)
        assertTrue(stations.filter { it.id != 2 }.all { it.isEmpty() })
    }

    @Test fun firmwareServiceFetchesTheCatalogAndImages() {
        val standIn = FirmwareStandIn()
        // With EABC90's image removed, its download meets a 404 and gives null. EABC80v2's image
        // comes back at its full 64 KiB.
        standIn.images.remove("EABC90-2.1.0.bin")
        serving(standIn) { url ->
            val service = FirmwareService(url)
            assertEquals(standIn.catalog, service.fetchCatalog())
            assertEquals(64 * 1024, service.downloadFirmware(standIn.catalog[0])?.size)
            assertNull(service.downloadFirmware(standIn.catalog[1]))
        }
        // Once the server has stopped, fetchCatalog returns an empty list instead of throwing.
        assertEquals(emptyList<FirmwareInfo>(), runBlocking { FirmwareService(standIn.url).fetchCatalog() })
    }

    @Test fun radioBrowserSearchesWithItsUserAgentAndReportsClicks() {
        val standIn = RadioBrowserStandIn()
        serving(standIn) { url ->
            val client = RadioBrowserClient("eTubeRadio/1.0 (Android)", url)
            val found = client.search("jazz")
            assertEquals(listOf("Jazz Radio Berlin", "Smooth Jazz Lounge"), found.map { it.name })
            assertEquals(standIn.stations[1], found[1])
            assertEquals("eTubeRadio/1.0 (Android)", standIn.lastUserAgent)
            client.reportClick(found[0].stationuuid)
            // The click count is polled for up to 5 s of real time instead of being read once, so
            // a report that lands after reportClick returns still counts.
            val end = System.currentTimeMillis() + 5_000
            while (standIn.clicks[found[0].stationuuid] != 1 && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(1, standIn.clicks[found[0].stationuuid])
        }
    }
}
