package net.evrorex.etube.service

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import net.evrorex.etube.model.FirmwareInfo
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The firmware catalog: `catalog.json` (a list of [FirmwareInfo]) and the image files it names,
 * both under [baseUrl]. The address is the setting `etube.firmware.url`.
 */
class FirmwareService(
    private val baseUrl: String = System.getProperty("etube.firmware.url") ?: DEFAULT_URL,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The catalog, or an empty one when it can't be fetched. */
    suspend fun fetchCatalog(): List<FirmwareInfo> =
        get("catalog.json")?.let { runCatching { json.decodeFromString<List<FirmwareInfo>>(it.decodeToString()) }.getOrNull() }
            ?: emptyList()

    /**
     * The newest image for [model] that is newer than [firmware], or null. The demo radio takes
     * an update like a real one (it answers /update), so [isDemo] doesn't change the offer.
     */
    @Suppress("UNUSED_PARAMETER")
    fun availableUpdate(catalog: List<FirmwareInfo>, model: String, firmware: String, isDemo: Boolean): FirmwareInfo? =
        updatesFor(catalog, model, firmware).firstOrNull()

    /** The image's bytes, or null when the download fails. */
    suspend fun downloadFirmware(firmware: FirmwareInfo): ByteArray? = get(firmware.file)

    private suspend fun get(path: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url("${baseUrl.trimEnd('/')}/$path").build()).execute().use {
                if (it.isSuccessful) it.body?.bytes() else null
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val DEFAULT_URL = "https://firmware.evrorex.net/etube"

        /** The images for [model] that are newer than [firmware], newest first. */
        fun updatesFor(catalog: List<FirmwareInfo>, model: String, firmware: String): List<FirmwareInfo> =
            catalog.filter { it.model == model && compareVersions(it.version, firmware) > 0 }
                .sortedWith { a, b -> compareVersions(b.version, a.version) }

        /** Compares dotted version numbers part by part as numbers: "1.0.10" is newer than "1.0.9". */
        fun compareVersions(a: String, b: String): Int {
            val pa = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
