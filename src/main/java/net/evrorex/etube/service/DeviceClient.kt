/*
 * Talks to a device over HTTP at baseUrl through suspend functions, each of which moves the
 * blocking OkHttp call onto Dispatchers.IO. Four OkHttp clients share one base configuration and
 * the optional interceptor but differ in timeouts: 5 s for routine calls, 10 s for carrier and
 * assign, 15 s for reset, and 120 s for firmware upload. Requests go through shared helpers that
 * turn an IOException into DeviceError.Unreachable and a non-2xx response into a DeviceError from
 * handleErrorResponse. Response bodies are decoded with a lenient Json instance that skips fields
 * it does not know.
 */
package net.evrorex.etube.service

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.evrorex.etube.model.DeviceError
import net.evrorex.etube.model.DeviceStatus
import net.evrorex.etube.model.Station
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

class DeviceClient(
    private val baseUrl: String,
    interceptor: Interceptor? = null
) {
    /**
     * ignoreUnknownKeys lets the device add fields without breaking decoding, and isLenient
     * accepts loosely formatted JSON such as unquoted strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    private val defaultClient: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(5_000, TimeUnit.MILLISECONDS)
        readTimeout(5_000, TimeUnit.MILLISECONDS)
        writeTimeout(5_000, TimeUnit.MILLISECONDS)
        // The interceptor is attached only here, but the other clients inherit it because they are
        // derived from this one with newBuilder.
        if (interceptor != null) addInterceptor(interceptor)
    }.build()

    /**
     * newBuilder keeps the default client's interceptor and connection pool and replaces only the
     * timeouts set below.
     */
    private val longClient: OkHttpClient = defaultClient.newBuilder()
        .connectTimeout(10_000, TimeUnit.MILLISECONDS)
        .readTimeout(10_000, TimeUnit.MILLISECONDS)
        .writeTimeout(10_000, TimeUnit.MILLISECONDS)
        .build()

    /**
     * No writeTimeout is set here, so the 5 s write timeout from defaultClient still applies.
     */
    private val resetClient: OkHttpClient = defaultClient.newBuilder()
        .connectTimeout(15_000, TimeUnit.MILLISECONDS)
        .readTimeout(15_000, TimeUnit.MILLISECONDS)
        .build()

    private val uploadClient: OkHttpClient = defaultClient.newBuilder()
        .connectTimeout(120_000, TimeUnit.MILLISECONDS)
        .readTimeout(120_000, TimeUnit.MILLISECONDS)
        .writeTimeout(120_000, TimeUnit.MILLISECONDS)
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    suspend fun fetchStatus(): DeviceStatus = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$baseUrl/status").build()
        val body = executeGet(request, defaultClient)
        json.decodeFromString<DeviceStatus>(body)
    }

    suspend fun fetchStations(): List<Station> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$baseUrl/stations").build()
        val body = executeGet(request, defaultClient)
        val stations = json.decodeFromString<List<Station>>(body)
        // The device's list is normalised to a fixed set of slots before it is returned.
        padStations(stations)
    }

    suspend fun saveStation(id: Int, name: String, url: String) = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("id", id)
            put("name", name)
            put("url", url)
        }.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder().url("$baseUrl/station").post(body).build()
        executePost(request, defaultClient)
    }

    /**
     * Deleting is done by saving an empty name and url under the id; there is no separate delete
     * request.
     */
    suspend fun deleteStation(id: Int) = saveStation(id, "", "")

    suspend fun playStation(id: Int) = withContext(Dispatchers.IO) {
        // OkHttp requires a body for POST, so an empty body is sent.
        val body = "".toRequestBody(jsonMediaType)
        val request = Request.Builder().url("$baseUrl/station/$id").post(body).build()
        executePost(request, defaultClient)
    }

    suspend fun setName(name: String) = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("name", name) }.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder().url("$baseUrl/name").post(body).build()
        executePost(request, defaultClient)
    }

    suspend fun setVolume(volume: Int) = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("volume", volume) }.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder().url("$baseUrl/volume").post(body).build()
        executePost(request, defaultClient)
    }

    /**
     * Returns the first integer found in the response under if_hz, then carrier_hz, then hz. If
     * none is present, it uses ifHz from a fresh status read, and falls back to the requested hz.
     * For example, a reply of {"carrier_hz":455000} returns 455000.
     */
    suspend fun setCarrier(hz: Int): Int = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("hz", hz) }.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder().url("$baseUrl/carrier").post(body).build()
        val response = executePostRaw(request, longClient)
        val responseBody = response.body?.string()
        if (responseBody != null) {
            try {
                val obj = json.decodeFromString<JsonObject>(responseBody)
                obj["if_hz"]?.jsonPrimitive?.intOrNull?.let { return@withContext it }
                obj["carrier_hz"]?.jsonPrimitive?.intOrNull?.let { return@withContext it }
                obj["hz"]?.jsonPrimitive?.intOrNull?.let { return@withContext it }
            } catch (_: Exception) {}
        }
        try {
            fetchStatus().ifHz ?: hz
        } catch (_: Exception) {
            hz
        }
    }

    /**
     * lo_hz is sent only when it is given. A missing id in the reply falls back to the requested
     * id, and a missing lo_hz or rf_hz becomes 0. A value that is present but not an integer
     * throws, because int is used instead of intOrNull.
     */
    suspend fun assign(id: Int, loHz: Int? = null): AssignResult = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("id", id)
            if (loHz != null) put("lo_hz", loHz)
        }.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder().url("$baseUrl/assign").post(body).build()
        val response = executePostRaw(request, longClient)
        // body.string() also closes the response that executePostRaw left open.
        val responseBody = response.body?.string() ?: throw DeviceError.InvalidResponse
        val obj = json.decodeFromString<JsonObject>(responseBody)
        AssignResult(
            id = obj["id"]?.jsonPrimitive?.int ?: id,
            loHz = obj["lo_hz"]?.jsonPrimitive?.int ?: 0,
            rfHz = obj["rf_hz"]?.jsonPrimitive?.int ?: 0
        )
    }

    /**
     * Unassigning is an assign request with lo_hz set to 0.
     */
    suspend fun unassign(id: Int): AssignResult = assign(id, loHz = 0)

    suspend fun factoryReset() = withContext(Dispatchers.IO) {
        val body = "".toRequestBody(jsonMediaType)
        val request = Request.Builder().url("$baseUrl/factory-reset").post(body).build()
        executePost(request, resetClient)
    }

    /**
     * Streams data in 8192-byte chunks inside a multipart field named firmware and reports the
     * fraction sent after each chunk. Empty data writes nothing and never calls onProgress.
     * onProgress runs on the thread that writes the body, not on the caller's thread.
     */
    suspend fun uploadFirmware(data: ByteArray, onProgress: (Float) -> Unit = {}): Boolean = withContext(Dispatchers.IO) {
        val requestBody = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = data.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(8192)
                var bytesWritten = 0L
                ByteArrayInputStream(data).use { inputStream ->
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        sink.write(buffer, 0, bytesRead)
                        bytesWritten += bytesRead
                        // With 20000 bytes, this reports 0.4096, then 0.8192, then 1.0.
                        onProgress(bytesWritten.toFloat() / data.size)
                    }
                }
            }
        }

        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("firmware", "firmware.bin", requestBody)
            .build()

        val request = Request.Builder()
            .url("$baseUrl/update")
            .post(multipart)
            .build()

        // This call bypasses the shared helpers, so an HTTP error status does not throw here.
        val response = try {
            uploadClient.newCall(request).execute()
        } catch (e: IOException) {
            throw DeviceError.Unreachable
        }

        // Returns true only for exactly 200; any other status, including other 2xx codes, returns
        // false. use closes the response.
        response.use { it.code == 200 }
    }

    // Private helpers

    private fun executeGet(request: Request, client: OkHttpClient): String {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw DeviceError.Unreachable
        }
        // handleErrorResponse returns Nothing, so a failed response never reaches the body read.
        if (!response.isSuccessful) handleErrorResponse(response)
        return response.body?.string() ?: throw DeviceError.InvalidResponse
    }

    private fun executePost(request: Request, client: OkHttpClient) {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw DeviceError.Unreachable
        }
        if (!response.isSuccessful) handleErrorResponse(response)
        // The body is never read here, so the response must be closed to release the connection.
        response.close()
    }

    /**
     * Returns the response still open, so the caller must read or close it.
     */
    private fun executePostRaw(request: Request, client: OkHttpClient): Response {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw DeviceError.Unreachable
        }
        if (!response.isSuccessful) handleErrorResponse(response)
        return response
    }

    /**
     * A 409 status with a JSON body is mapped more specifically. An error text containing "dial"
     * (in any case) becomes NoDialReading, and this check wins over conflict_id. Otherwise a
     * conflict_id becomes TooCloseToPreset. Every other case becomes Rejected with the status code
     * and the body, or an empty string.
     */
    private fun handleErrorResponse(response: Response): Nothing {
        val code = response.code
        // A failure while reading the body is treated as having no body.
        val body = try { response.body?.string() } catch (_: Exception) { null }
        if (code == 409 && body != null) {
            try {
                val obj = json.decodeFromString<JsonObject>(body)
                val error = obj["error"]?.jsonPrimitive?.content ?: ""
                if (error.contains("dial", ignoreCase = true)) throw DeviceError.NoDialReading
                val conflictId = obj["conflict_id"]?.jsonPrimitive?.intOrNull
                if (conflictId != null) throw DeviceError.TooCloseToPreset(conflictId)
            } catch (e: DeviceError) {
                throw e
            } catch (_: Exception) {}
        }
        throw DeviceError.Rejected(code, body ?: "")
    }

    /**
     * Always returns exactly 20 stations with ids 1 to 20 in order. Slots the device left out
     * become Station(id), and ids outside 1 to 20 are dropped. If an id appears twice, associateBy
     * keeps the last entry. For example, a device list with ids 3 and 7 yields 20 entries, and
     * only 3 and 7 carry the device's data.
     */
    private fun padStations(stations: List<Station>): List<Station> {
        val map = stations.associateBy { it.id }
        return (1..20).map { id ->
            map[id] ?: Station(id)
        }
    }

    /**
     * Holds the values the device reports after an assign request, with defaults filled in by
     * assign.
     */
    data class AssignResult(
        val id: Int,
        val loHz: Int,
        val rfHz: Int
    )
}
