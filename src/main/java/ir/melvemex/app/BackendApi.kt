/*
 * Sends JSON requests to a subscription backend and reads the replies. Both public calls go
 * through request, which uses POST when given a body and otherwise the default method. It returns
 * the status code with the parsed body and disconnects in every case. lookup yields a product id
 * only for a direct-market session, and verify submits a store receipt and returns the status with
 * any error text.
 */
package ir.melvemex.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object BackendApi {
    private fun request(path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        // The base comes from the backend.url system property or the built-in default, and the
        // path is appended with no separator, so the base must end in a slash.
        val conn = URL(System.getProperty("backend.url", "https://backend.example/api/") + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Accept", "application/json")
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        return try {
            val code = conn.responseCode
            // Error responses deliver their body on the error stream
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            // A null stream falls back to an empty JSON object, while a non-JSON body makes
            // JSONObject throw; the finally block still disconnects.
            val raw = stream?.use { it.bufferedReader().readText() } ?: "{}"
            code to JSONObject(raw)
        } finally {
            conn.disconnect()
        }
    }

    fun lookup(sessionId: String): String? {
        val (code, json) = request("subscriptions/store/lookup/", JSONObject().put("session_id", sessionId))
        // A 200 reply with market "direct" but a blank product_id still returns null.
        return if (code == 200 && json.optString("market") == "direct") json.optString("product_id").takeIf { it.isNotBlank() } else null
    }

    fun verify(receipt: StoreReceipt): Pair<Int, String> {
        val (code, json) = request("subscriptions/store/verify/", JSONObject()
            .put("session_id", receipt.sessionId)
            .put("product_id", receipt.productId)
            .put("purchase_token", receipt.token)
            .put("receipt", receipt.originalJson)
            .put("signature", receipt.signature))
        // optString gives an empty string when the reply has no error key.
        return code to json.optString("error")
    }
}
