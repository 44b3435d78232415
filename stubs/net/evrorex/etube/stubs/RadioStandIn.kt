// Stand-in for an eTube radio on the local network, which can't be had here: its HTTP API on 127.0.0.1.
// The routes and bodies are the ones that the app's DemoInterceptor answers for the demo radio, served
// over real HTTP, and the state is the app's own DemoRadio simulation rather than a second one.
package net.evrorex.etube.stubs

import com.sun.net.httpserver.HttpExchange
import net.evrorex.etube.service.DemoInterceptor
import net.evrorex.etube.service.DemoRadio
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A radio named [name]; stop() makes it go away. */
class RadioStandIn(name: String = "Kitchen") : StandInServer() {
    val radio = DemoRadio().apply { deviceName = name }
    private val demo = OkHttpClient.Builder().addInterceptor(DemoInterceptor(radio)).build()

    override fun answer(exchange: HttpExchange): Reply {
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
        val request = Request.Builder()
            .url("http://etube-demo.local${exchange.requestURI}")
            .method(exchange.requestMethod, if (exchange.requestMethod == "GET") null else body.toRequestBody(type))
            .build()
        demo.newCall(request).execute().use { return Reply(it.code, it.body!!.bytes()) }
    }
}
