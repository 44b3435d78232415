/*
 * Simulates a tunable radio receiver's state and answers handler calls with an HTTP-style status
 * code and a JSON body. The dial position is matched against preset LO frequencies: findNearest
 * picks the closest preset within 30000 Hz, and applyLandingRule sets the current station only
 * inside 3000 Hz. reset, currentTitle, setDialLo, both JSON builders and every handle function
 * take one lock. The private helpers rely on the caller already holding it. reset runs from init
 * and again from handleFactoryReset, rebuilding 20 preset slots and the per-station title lists.
 */
package net.evrorex.etube.service

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Simplified simulation of an eTube EABC80v2 receiver.
 * Supports complete dial simulation: rotation, tuning over gaps, auto-landing, live titles.
 */
class DemoRadio {
    /**
     * Reentrant because buildStatusJson calls currentTitle and handleFactoryReset calls reset
     * while already holding the lock, so the same thread must be able to take it again.
     */
    private val lock = ReentrantLock()
    var deviceName = "eTube Demo Radio"
    /**
     * RF is LO minus this value, e.g. the default dial 1085010 minus 473010 gives 612000 Hz.
     */
    var ifHz = 473010
    var volume = 18
    val maxvolume = 21

    /** Dial position (LO in Hz). 0 = not set. */
    var dialLoHz = 1085010
    /** Current station ID (0 = none/gap). */
    var stationId = 0
    /** Station name (empty in a gap). */
    var stationName = ""

    /**
     * After reset, the preset with id i sits at index i-1, but all lookups search by id with
     * firstOrNull.
     */
    val presets: MutableList<Preset> = mutableListOf()

    /** Simulated track titles per station ID. */
    private val trackTitles = mutableMapOf<Int, List<String>>()
    /** Start time of the simulation for track titles. */
    private val titleStartTime = System.currentTimeMillis()

    data class Preset(
        val id: Int,
        var name: String,
        var url: String,
        var loHz: Int
    ) {
        // A slot with only a name or only a url is not empty.
        val isEmpty: Boolean get() = name.isEmpty() && url.isEmpty()
        // Uses the fixed 473010 rather than ifHz, e.g. LO 1198400 gives 725390, and an unassigned
        // LO of 0 gives 0.
        val rfHz: Int get() = if (loHz > 0) loHz - 473010 else 0
    }

    init {
        reset()
    }

    fun reset() {
        lock.withLock {
            deviceName = "eTube Demo Radio"
            ifHz = 473010
            volume = 18
            dialLoHz = 1085010
            stationId = 0
            stationName = ""

            // Filling 20 blank slots before overwriting indexes 0 to 3 keeps ids aligned with
            // indexes.
            presets.clear()
            // 20 slots: 4 preconfigured, rest empty
            for (i in 1..20) presets.add(Preset(i, "", "", 0))
            presets[0] = Preset(1, "Radio Endingen", "http://radio.example:8000/radio_256.mp3", 1198400)
            presets[1] = Preset(2, "Radio Seefunk", "https://webradio.radio-seefunk.de/", 1481000)
            // Presets 3 and 4 have LO 0, so findNearest never matches them, but handlePlayStation
            // can still select them.
            presets[2] = Preset(3, "Jazz Lounge", "https://streams.example.com/jazz.mp3", 0)
            presets[3] = Preset(4, "Klassik", "https://streams.example.com/klassik.mp3", 0)

            // Track titles per station
            trackTitles.clear()
            trackTitles[1] = listOf(
                "Mel & Kim – Showing Out",
                "Kylie Minogue – I Should Be So Lucky",
                "Rick Astley – Never Gonna Give You Up"
            )
            trackTitles[2] = listOf(
                "Nena – 99 Luftballons",
                "Falco – Rock Me Amadeus"
            )
            trackTitles[3] = listOf(
                "Miles Davis – So What",
                "Dave Brubeck Quartet – Take Five"
            )
            trackTitles[4] = listOf(
                "Beethoven – Symphonie Nr. 7, 2. Satz",
                "Bach – Air"
            )
        }
    }

    /** Current track title (simulated). */
    fun currentTitle(): String = lock.withLock {
        // No station gives an empty title, and a station without a title list gives "Live".
        if (stationId == 0) return@withLock ""
        val titles = trackTitles[stationId] ?: return@withLock "Live"
        if (titles.isEmpty()) return@withLock "Live"
        val elapsed = (System.currentTimeMillis() - titleStartTime) / 1000L
        // Titles rotate every 20 s from titleStartTime, which reset does not restart, e.g. 65 s
        // with 3 titles gives 65/20=3 and 3%3=0, which is the first title.
        val idx = ((elapsed / 20L) % titles.size).toInt()
        titles[idx]
    }

    // MARK: - Dial simulation

    private fun findNearest(): Pair<Int, Int>? {
        // Only presets with a nonzero LO count, and the strict < keeps the earlier preset on a
        // tie; detune is dial minus preset LO, so it is positive when the dial is above the
        // preset.
        var bestId = 0
        var bestDetune = Int.MAX_VALUE
        for (p in presets) {
            if (p.isEmpty || p.loHz == 0) continue
            val detune = dialLoHz - p.loHz
            if (abs(detune) < abs(bestDetune) && abs(detune) <= 30000) {
                bestId = p.id
                bestDetune = detune
            }
        }
        return if (bestId > 0) Pair(bestId, bestDetune) else null
    }

    private fun applyLandingRule() {
        val nearest = findNearest()
        // A station is only set when the dial is within 3000 Hz of a preset. A dial out of range of
        // every preset stands in a gap, which clears the station.
        if (nearest == null) {
            stationId = 0
            stationName = ""
        } else if (abs(nearest.second) <= 3000) {
            val preset = presets.firstOrNull { it.id == nearest.first }
            if (preset != null && !preset.isEmpty) {
                stationId = preset.id
                stationName = preset.name
            }
        }
    }

    /** Sets dial position, evaluates auto-landing rules. */
    fun setDialLo(loHz: Int) {
        lock.withLock {
            // No range check is made; any value is stored and then evaluated.
            dialLoHz = loHz
            applyLandingRule()
        }
    }

    // MARK: - JSON Builders

    fun buildStatusJson(): String {
        return lock.withLock {
            val nearest = findNearest()
            val nid = nearest?.first ?: 0
            val detune = nearest?.second ?: 0
            // With dial 1200000, preset 1 gives detune 1600, so the carrier is 473010+1600=474610;
            // without a preset in range, detune is 0 and the carrier equals ifHz.
            val carrierHz = ifHz + detune
            val rfHz = if (dialLoHz > 0) dialLoHz - ifHz else 0
            buildString {
                append("{")
                append("\"device_model\":\"EABC80v2\",")
                append("\"device_name\":\"${escJson(deviceName)}\",")
                append("\"firmware\":\"1.0.9\",")
                append("\"carrier_hz\":$carrierHz,")
                append("\"if_hz\":$ifHz,")
                append("\"dial_lo_hz\":$dialLoHz,")
                append("\"dial_rf_hz\":$rfHz,")
                append("\"dial_nearest\":$nid,")
                append("\"dial_detune_hz\":$detune,")
                append("\"station_id\":$stationId,")
                append("\"station_name\":\"${escJson(stationName)}\",")
                // currentTitle takes the lock again, which the reentrant lock allows.
                append("\"title\":\"${escJson(currentTitle())}\",")
                append("\"volume\":$volume,")
                append("\"maxvolume\":$maxvolume")
                append("}")
            }
        }
    }

    fun buildStationsJson(): String {
        return lock.withLock {
            buildString {
                append("[")
                presets.forEachIndexed { i, p ->
                    if (i > 0) append(",")
                    // Unlike Preset.rfHz, this uses the current ifHz.
                    val rfHz = if (p.loHz > 0) p.loHz - ifHz else 0
                    append("{\"id\":${p.id},\"name\":\"${escJson(p.name)}\",\"url\":\"${escJson(p.url)}\",\"lo_hz\":${p.loHz},\"rf_hz\":$rfHz}")
                }
                append("]")
            }
        }
    }

    /**
     * The third element is null on every path here.
     */
    fun handleAssign(id: Int, loHz: Int?): Triple<Int, String, Int?> {
        return lock.withLock {
            val preset = presets.firstOrNull { it.id == id }
                ?: return Triple(400, """{"error":"invalid id"}""", null)
            if (preset.isEmpty)
                return Triple(400, """{"error":"empty slot"}""", null)

            // An explicit 0 unassigns the LO, and if this preset is playing, the station is
            // cleared too.
            if (loHz != null && loHz == 0) {
                preset.loHz = 0
                if (stationId == id) {
                    stationId = 0
                    stationName = ""
                }
                return Triple(200, """{"id":$id,"lo_hz":0,"rf_hz":0}""", null)
            }

            // A null loHz takes the current dial position.
            val targetLo = loHz ?: dialLoHz
            if (targetLo <= 0)
                return Triple(409, """{"error":"no dial reading"}""", null)

            // Conflict check
            for (p in presets) {
                // The first other assigned preset within 50000 Hz blocks the assignment, e.g.
                // target 1230000 against 1198400 is 31600 apart and gives conflict_id 1.
                if (p.id != id && p.loHz != 0 && abs(targetLo - p.loHz) < 50000) {
                    return Triple(409, """{"error":"too close to another preset","conflict_id":${p.id}}""", null)
                }
            }

            preset.loHz = targetLo
            // Assigning at the current dial gives detune 0, so the station lands immediately.
            applyLandingRule()

            Triple(200, """{"id":$id,"lo_hz":$targetLo,"rf_hz":${targetLo - ifHz}}""", null)
        }
    }

    fun handleSetCarrier(hz: Int): Pair<Int, String> {
        return lock.withLock {
            if (hz < 380000 || hz > 520000)
                Pair(400, """{"error":"out of range"}""")
            else {
                // Snap to the tuning step grid
                val step = 305.176
                // Rounds to the nearest multiple of the step, then truncates, e.g.
                // 473010/305.176≈1549.96, rounded to 1550, times 305.176 is 473022.8, giving
                // 473022.
                ifHz = ((hz / step).roundToInt() * step).toInt()
                Pair(200, """{"if_hz":$ifHz,"carrier_hz":$ifHz}""")
            }
        }
    }

    fun handleSaveStation(id: Int, name: String, url: String): Pair<Int, String> {
        return lock.withLock {
            val p = presets.firstOrNull { it.id == id }
                ?: return Pair(400, """{"error":"invalid id"}""")
            val wasActive = stationId == id
            p.name = name
            p.url = url
            // Clearing name AND url also clears the frequency
            if (name.isEmpty() && url.isEmpty()) {
                p.loHz = 0
                if (wasActive) {
                    stationId = 0
                    stationName = ""
                }
            }
            // Init track titles for named stations
            if (name.isNotEmpty() && !trackTitles.containsKey(id)) {
                trackTitles[id] = listOf("Live")
            }
            Pair(200, """{"ok":true}""")
        }
    }

    fun handlePlayStation(id: Int): Pair<Int, String> {
        return lock.withLock {
            val p = presets.firstOrNull { it.id == id }
                ?: return Pair(400, """{"error":"invalid id"}""")
            if (p.isEmpty)
                return Pair(400, """{"error":"empty slot"}""")
            // Selects the station without moving the dial, so a later setDialLo or assignment can
            // overwrite it through the landing rule.
            stationId = id
            stationName = p.name
            Pair(200, """{"ok":true}""")
        }
    }

    fun handleSetVolume(vol: Int): Pair<Int, String> {
        return lock.withLock {
            // Clamps, e.g. 30 becomes 21 and -5 becomes 0.
            volume = vol.coerceIn(0, maxvolume)
            Pair(200, """{"volume":$volume}""")
        }
    }

    fun handleSetName(name: String): Pair<Int, String> {
        return lock.withLock {
            deviceName = name
            Pair(200, """{"name":"${escJson(deviceName)}"}""")
        }
    }

    fun handleFactoryReset(): Pair<Int, String> {
        return lock.withLock {
            // reset takes the lock again on the same thread.
            reset()
            Pair(200, """{"ok":true}""")
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslash added in front of each quote.
     */
    private fun escJson(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
