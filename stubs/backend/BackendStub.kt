/*
 * Stand-in for the shop's backend (https://backend.example/api/), a server that can't be had here:
 * a small HTTP server on 127.0.0.1, on a free port, that answers BackendApi's session lookups and
 * receipt verifications from the checkout sessions its caller gives it. Point BackendApi at it
 * with the system property backend.url. Test class path only.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

/** A checkout session: the product it sells and the market it was opened for. */
class Session(val productId: String, val market: String)

class BackendStub(private val sessions: Map<String, Session>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base address for BackendApi's backend.url setting. */
    val url get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        server.createContext("/api/subscriptions/store/lookup/") { exchange ->
            answer(exchange) { session, _ -> 200 to JSONObject().put("product_id", session.productId).put("market", session.market) }
        }
        server.createContext("/api/subscriptions/store/verify/") { exchange ->
            answer(exchange) { session, receipt ->
                if (receipt.optString("product_id") == session.productId) 200 to JSONObject()
                else 409 to JSONObject().put("error", "product_mismatch")
            }
        }
        server.start()
    }

    /** Finds the session that the request names, or answers 404, and sends what [reply] gives for it. */
    private fun answer(exchange: HttpExchange, reply: (Session, JSONObject) -> Pair<Int, JSONObject>) {
        val request = JSONObject(exchange.requestBody.reader().readText())
        val session = sessions[request.optString("session_id")]
        val (code, body) = if (session == null) 404 to JSONObject().put("error", "unknown_session") else reply(session, request)
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
