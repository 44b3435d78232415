package net.evrorex.etube.service

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import net.evrorex.etube.model.RadioBrowserServer
import net.evrorex.etube.model.RadioBrowserStation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The public Radio-Browser API: its server list, station search and click report. Every request
 * sends [userAgent]. The address is the setting `etube.radiobrowser.url`.
 */
class RadioBrowserClient(
    private val userAgent: String,
    private val baseUrl: String = System.getProperty("etube.radiobrowser.url") ?: DEFAULT_URL,
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** The server the calls go to: the first of the server list, or [baseUrl] itself. */
    private var server: String? = null

    /** Stations whose name contains [term]; working ones only. */
    suspend fun search(term: String): List<RadioBrowserStation> = withContext(Dispatchers.IO) {
        val url = "${server()}/json/stations/search".toHttpUrl().newBuilder()
            .addQueryParameter("name", term)
            .addQueryParameter("hidebroken", "true")
            .addQueryParameter("limit", "50")
            .build()
        client.newCall(request(url.toString())).execute().use { response ->
            if (!response.isSuccessful) throw IOException("search failed: ${response.code}")
            json.decodeFromString<List<RadioBrowserStation>>(response.body!!.string())
        }
    }

    /** Counts a play of the station; the call runs in the background and its answer is dropped. */
    fun reportClick(stationUuid: String) {
        val base = server ?: baseUrl
        client.newCall(request("$base/json/url/$stationUuid")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    private fun server(): String = server ?: try {
        val servers = client.newCall(request("$baseUrl/json/servers")).execute().use {
            json.decodeFromString<List<RadioBrowserServer>>(it.body!!.string())
        }
        "${baseUrl.substringBefore("://")}://${servers.first { it.name.isNotEmpty() }.name}".also { server = it }
    } catch (_: Exception) {
        baseUrl
    }

    private fun request(url: String) = Request.Builder().url(url).header("User-Agent", userAgent).build()

    companion object {
        const val DEFAULT_URL = "https://all.api.radio-browser.info"
    }
}
