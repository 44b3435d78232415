// Stand-in plumbing, not part of the app: a small HTTP server on 127.0.0.1 (JDK's com.sun.net.httpserver)
// that the stand-ins of this folder answer on.
package net.evrorex.etube.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** An HTTP server on 127.0.0.1 at a free port; [answer] gives the status, content type and body of a request. */
abstract class StandInServer {
    class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val reply = try {
                answer(exchange)
            } catch (e: Exception) {
                Reply(500, """{"error":"${e.javaClass.simpleName}"}""".toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
    }

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    protected abstract fun answer(exchange: HttpExchange): Reply

    protected fun json(code: Int, body: String) = Reply(code, body.toByteArray())

    fun start() = server.start()

    fun stop() = server.stop(0)
}
