/*
 * Client side of POST /v1/action: signs the JSON body's request with the endpoint's token and
 * returns the reply's "result" (an org.json value). A host rejection of kind
 * IllegalArgumentException is rethrown as one; any other failure throws IllegalStateException.
 */
package com.example.restaurantpos.net

import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HostActionClient {
    private const val ACTION_PATH = "/v1/action"

    // Timeouts are in milliseconds: 5 seconds to connect, 20 seconds to read.
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 20_000

    suspend fun post(ep: HostEndpoint, payload: JSONObject): Any? = withContext(Dispatchers.IO) {
        val ts = System.currentTimeMillis()
        val nonce = java.util.UUID.randomUUID().toString()
        val conn = HostBackup.buildEndpointUrl(ep.address, ep.port, ACTION_PATH).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("X-TabPOS-Ts", ts.toString())
            conn.setRequestProperty("X-TabPOS-Nonce", nonce)
            conn.setRequestProperty("X-TabPOS-Sig", HostCrypto.sign(ep.token, ts, nonce, "POST", ACTION_PATH))
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
            val reply = runCatching { JSONObject(body ?: "") }.getOrNull()
                ?: throw IllegalStateException("host replied HTTP $code")
            if (reply.optBoolean("ok", false)) return@withContext reply.opt("result")
            val error = reply.optString("error", "host error")
            if (reply.optString("errorKind") == "IllegalArgumentException") throw IllegalArgumentException(error)
            throw IllegalStateException(error)
        } finally {
            conn.disconnect()
        }
    }
}
