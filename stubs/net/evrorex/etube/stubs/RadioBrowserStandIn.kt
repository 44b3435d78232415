// Stand-in for the public Radio-Browser API, which can't be reached here: on 127.0.0.1 it answers the
// server list with itself, searches a small station list of its own by name, and counts click reports.
package net.evrorex.etube.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.evrorex.etube.model.RadioBrowserServer
import net.evrorex.etube.model.RadioBrowserStation

class RadioBrowserStandIn : StandInServer() {
    val stations = listOf(
        RadioBrowserStation("a1b2-0001", "Jazz Radio Berlin", "http://streams.example/jazz-berlin.mp3", "", "MP3", "Germany"),
        RadioBrowserStation("a1b2-0002", "Smooth Jazz Lounge", "http://streams.example/smooth.aac", "", "AAC", "Netherlands"),
        RadioBrowserStation("a1b2-0003", "Klassik Radio", "http://streams.example/klassik.mp3", "", "MP3", "Austria"),
    )
    /** Click reports per station uuid. */
    val clicks = ConcurrentHashMap<String, Int>()
    /** The User-Agent of the last request. */
    @Volatile var lastUserAgent: String? = null

    override fun answer(exchange: HttpExchange): Reply {
        lastUserAgent = exchange.requestHeaders.getFirst("User-Agent")
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when {
            path == "/json/servers" ->
                json(200, Json.encodeToString(listOf(RadioBrowserServer("127.0.0.1:$port", "127.0.0.1"))))
            path == "/json/stations/search" -> {
                val name = query["name"].orEmpty()
                val limit = query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
                // Only name and limit apply here; offset, order and the other search filters of
                // the public API are ignored.
                json(200, Json.encodeToString(stations.filter { it.name.contains(name, ignoreCase = true) }.take(limit)))
            }
            path.startsWith("/json/url/") -> {
                val uuid = path.removePrefix("/json/url/")
                val station = stations.firstOrNull { it.stationuuid == uuid } ?: return json(404, """{"ok":false}""")
                // Each request adds a click here, while the public API counts one click per IP and
                // station per day.
                clicks.merge(uuid, 1, Int::plus)
                json(200, """{"ok":true,"message":"retrieved station url","stationuuid":"$uuid","name":"${station.name}","url":"${station.url}"}""")
            }
            else -> json(404, """{"error":"not found"}""")
        }
    }
}
