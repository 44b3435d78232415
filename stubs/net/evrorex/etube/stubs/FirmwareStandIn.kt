// Stand-in for the maker's firmware server, which can't be had here: it serves catalog.json (a list of
// FirmwareInfo) and the image files it names, from the data it is given, on 127.0.0.1.
package net.evrorex.etube.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.evrorex.etube.model.FirmwareInfo

/** Serves [catalog]; an image is delivered only when [images] holds bytes for its file. */
class FirmwareStandIn(
    val catalog: List<FirmwareInfo> = listOf(
        FirmwareInfo("EABC80v2-1.0.10.bin", "EABC80v2", "1.0.10"),
        FirmwareInfo("EABC90-2.1.0.bin", "EABC90", "2.1.0"),
    ),
    val images: MutableMap<String, ByteArray> =
        catalog.associateTo(mutableMapOf()) { it.file to ByteArray(64 * 1024) { i -> i.toByte() } },
) : StandInServer() {
    override fun answer(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/")
        if (path == "catalog.json") return json(200, Json.encodeToString(catalog))
        return images[path]?.let { Reply(200, it, "application/octet-stream") } ?: json(404, """{"error":"not found"}""")
    }
}
