/*
 * Answers a fake device API in-process. Requests to the demo host never reach the network, and all
 * other hosts pass through. intercept picks a handler by HTTP method and path. Each handler parses
 * the JSON body, pulls out the fields it needs and passes them to DemoRadio, which returns a
 * status code and a body. respond wraps every result in a synthetic HTTP/1.1 JSON response. The
 * interceptor keeps no state of its own besides the radio and the parser settings.
 */
package net.evrorex.etube.service

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * OkHttp interceptor that intercepts requests to `etube-demo.local`
 * and returns responses from [DemoRadio] instead of hitting the network.
 */
class DemoInterceptor(val radio: DemoRadio) : Interceptor {

    /**
     * ignoreUnknownKeys lets clients send extra fields without breaking the decode, and isLenient
     * accepts loosely formatted JSON such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val jsonMediaType = "application/json".toMediaType()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        // Other hosts are forwarded unchanged, so this interceptor can sit in a client that also
        // carries real traffic.
        if (url.host != "etube-demo.local") return chain.proceed(request)

        val path = url.encodedPath
        val method = request.method

        return when {
            method == "GET" && path == "/status" -> respond(200, radio.buildStatusJson())
            method == "GET" && path == "/stations" -> respond(200, radio.buildStationsJson())
            method == "POST" && path == "/station" -> handleSaveStation(request)
            // The exact "/station" match comes first, so a POST to "/station" saves a station,
            // while "/station/7" falls through to here and plays id 7.
            method == "POST" && path.startsWith("/station/") -> handlePlayStation(path)
            method == "POST" && path == "/name" -> handleSetName(request)
            method == "POST" && path == "/volume" -> handleSetVolume(request)
            method == "POST" && path == "/carrier" -> handleSetCarrier(request)
            method == "POST" && path == "/assign" -> handleAssign(request)
            method == "POST" && path == "/factory-reset" -> handleFactoryReset()
            // Accepts any body and reports success without calling the radio.
            method == "POST" && path == "/update" -> respond(200, """{"ok":true}""")
            else -> respond(404, """{"error":"not found"}""")
        }
    }

    private fun handleSaveStation(request: Request): Response {
        // Drains the body the same way readBody does.
        val body = request.body ?: return respond(400, """{"error":"no body"}""")
        val buf = okio.Buffer()
        body.writeTo(buf)
        val obj = json.decodeFromString<JsonObject>(buf.readUtf8())
        // A missing or non-integer id, such as "id":"x", returns 400 before the radio is called. A
        // missing name or url becomes an empty string.
        val id = obj["id"]?.jsonPrimitive?.intOrNull ?: return respond(400, """{"error":"no id"}""")
        val name = obj["name"]?.jsonPrimitive?.content ?: ""
        val streamUrl = obj["url"]?.jsonPrimitive?.content ?: ""
        val (code, resp) = radio.handleSaveStation(id, name, streamUrl)
        return respond(code, resp)
    }

    private fun handlePlayStation(path: String): Response {
        // "/station/12" yields 12, while "/station/abc" or "/station/" yields null and a 400.
        val id = path.removePrefix("/station/").toIntOrNull()
            ?: return respond(400, """{"error":"invalid id"}""")
        val (code, resp) = radio.handlePlayStation(id)
        return respond(code, resp)
    }

    private fun handleSetName(request: Request): Response {
        val body = readBody(request) ?: return respond(400, """{"error":"no body"}""")
        val obj = json.decodeFromString<JsonObject>(body)
        val name = obj["name"]?.jsonPrimitive?.content ?: return respond(400, """{"error":"no name"}""")
        val (code, resp) = radio.handleSetName(name)
        return respond(code, resp)
    }

    private fun handleSetVolume(request: Request): Response {
        val body = readBody(request) ?: return respond(400, """{"error":"no body"}""")
        val obj = json.decodeFromString<JsonObject>(body)
        val vol = obj["volume"]?.jsonPrimitive?.intOrNull ?: return respond(400, """{"error":"no volume"}""")
        val (code, resp) = radio.handleSetVolume(vol)
        return respond(code, resp)
    }

    private fun handleSetCarrier(request: Request): Response {
        val body = readBody(request) ?: return respond(400, """{"error":"no body"}""")
        val obj = json.decodeFromString<JsonObject>(body)
        val hz = obj["hz"]?.jsonPrimitive?.intOrNull ?: return respond(400, """{"error":"no hz"}""")
        val (code, resp) = radio.handleSetCarrier(hz)
        return respond(code, resp)
    }

    private fun handleAssign(request: Request): Response {
        val body = readBody(request) ?: return respond(400, """{"error":"no body"}""")
        val obj = json.decodeFromString<JsonObject>(body)
        val idElem = obj["id"] ?: return respond(400, """{"error":"no id"}""")
        val id = idElem.jsonPrimitive.intOrNull ?: return respond(400, """{"error":"no id"}""")
        // lo_hz is optional: if it is absent or not an integer, null is passed on to the radio.
        val loHz = obj["lo_hz"]?.jsonPrimitive?.intOrNull
        val (code, resp) = radio.handleAssign(id, loHz)
        // A null body from the radio is replaced by an error JSON, and the radio's status code is
        // kept.
        return respond(code, resp ?: """{"error":"unknown"}""")
    }

    private fun handleFactoryReset(): Response {
        val (code, resp) = radio.handleFactoryReset()
        return respond(code, resp)
    }

    /**
     * Copies the request body into an in-memory buffer and decodes it as UTF-8. It returns null
     * only when the request has no body.
     */
    private fun readBody(request: Request): String? {
        val body = request.body ?: return null
        val buf = okio.Buffer()
        body.writeTo(buf)
        return buf.readUtf8()
    }

    /**
     * Every response carries a fixed request for the demo root instead of the incoming one. The
     * status message is "OK" only for code 200, so a 400 or 404 reads "Error".
     */
    private fun respond(code: Int, body: String): Response =
        Response.Builder()
            .request(Request.Builder().url("http://etube-demo.local/").build())
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(if (code == 200) "OK" else "Error")
            .body(body.toResponseBody(jsonMediaType))
            .build()
}
