/*
 * Talks to the payment terminal on the LAN over plain HTTP: GET /ping, and POST /sale, /refund and
 * /void with a form-encoded body (the request fields plus authKey and registerId). The terminal
 * answers with one JSON object in the shape of TerminalTransactionResponse. The SIMULATOR type
 * answers in the app. A terminal that cannot be reached gives a declined response; one that was
 * reached but gave no answer gives an indeterminate one, since the card may have been charged.
 */
package com.example.restaurantpos.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stateless. Every network call runs on Dispatchers.IO and opens a new connection.
 */
object PaymentTerminalClient {
    /**
     * Connect timeout in milliseconds. The read timeout is set per call from timeoutSec.
     */
    private const val TIMEOUT_CONNECT = 5000

    suspend fun ping(ip: String, port: Int, type: TerminalType): Pair<Boolean, String> {
        // The simulator always reports ready without any network access.
        if (type == TerminalType.SIMULATOR) return true to "Simulator ready"
        return withContext(Dispatchers.IO) {
            try {
                // The ping uses a 10-second read timeout. Any 2xx counts as connected, and any
                // other status reports the HTTP code.
                val c = open(ip, port, "/ping", 10)
                try {
                    val code = c.responseCode
                    if (code in 200..299) true to "Connected: ${type.title} @ $ip:$port" else false to "HTTP $code"
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                // Errors such as refused connections or timeouts come back as (false, message) and
                // are not thrown.
                false to (e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * Amounts and tips are sent as Double.toString text, for example 12.5 becomes "12.5".
     */
    suspend fun processSale(
        ip: String, port: Int, type: TerminalType, req: TerminalTransactionRequest,
        timeoutSec: Int, authKey: String, registerId: String
    ): TerminalTransactionResponse =
        if (type == TerminalType.SIMULATOR) simulated(req.amount, req.tip)
        else send(ip, port, "/sale", timeoutSec, mapOf(
            "invoiceNo" to req.invoiceNo, "amount" to req.amount.toString(), "tip" to req.tip.toString(),
            "clerkId" to req.clerkId, "authKey" to authKey, "registerId" to registerId
        ))

    suspend fun processRefund(
        ip: String, port: Int, type: TerminalType, req: TerminalRefundRequest,
        timeoutSec: Int, authKey: String, registerId: String
    ): TerminalTransactionResponse =
        if (type == TerminalType.SIMULATOR) simulated(req.amount, 0.0, req.origRefNum)
        else send(ip, port, "/refund", timeoutSec, mapOf(
            "invoiceNo" to req.invoiceNo, "origRefNum" to req.origRefNum, "authCode" to req.authCode,
            "amount" to req.amount.toString(), "authKey" to authKey, "registerId" to registerId
        ))

    suspend fun processVoid(
        ip: String, port: Int, type: TerminalType, req: TerminalVoidRequest,
        timeoutSec: Int, authKey: String, registerId: String
    ): TerminalTransactionResponse =
        if (type == TerminalType.SIMULATOR) simulated(req.amount, 0.0, req.refNum)
        else send(ip, port, "/void", timeoutSec, mapOf(
            "invoiceNo" to req.invoiceNo, "authCode" to req.authCode, "refNum" to req.refNum,
            "amount" to req.amount.toString(), "authKey" to authKey, "registerId" to registerId
        ))

    /**
     * The simulator is always approved. authCode is a random six-digit number. Without a refNum,
     * the reference is the current millis modulo 100000000, at most 8 digits. For amount 10.0 and
     * tip 2.0, totalAmount is 12.0.
     */
    private fun simulated(amount: Double, tip: Double, refNum: String = ""): TerminalTransactionResponse =
        TerminalTransactionResponse(
            approved = true, responseCode = "00", responseText = "APPROVED",
            authCode = (100000..999999).random().toString(),
            refNum = refNum.ifBlank { (System.currentTimeMillis() % 100000000).toString() },
            cardBrand = "Visa", last4 = "4242",
            baseAmount = amount, tipAmount = tip, totalAmount = amount + tip
        )

    private fun open(ip: String, port: Int, path: String, timeoutSec: Int): HttpURLConnection =
        (URL("http://$ip:$port$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_CONNECT
            // timeoutSec is converted to milliseconds. A value of 0 means no read timeout for
            // HttpURLConnection.
            readTimeout = timeoutSec * 1000
        }

    private suspend fun send(
        ip: String, port: Int, path: String, timeoutSec: Int, fields: Map<String, String>
    ): TerminalTransactionResponse = withContext(Dispatchers.IO) {
        // Only the values are URL-encoded. The keys are fixed names that need no encoding.
        val body = fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        var sent = false
        try {
            val c = open(ip, port, path, timeoutSec)
            try {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Set only after the whole body has been written. This flag decides whether a
                // later failure is indeterminate.
                sent = true
                val code = c.responseCode
                val text = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // A non-2xx status is returned as declined, with up to 200 characters of the body
                // as text. It is not thrown, so it is never indeterminate.
                if (code !in 200..299) {
                    return@withContext TerminalTransactionResponse(false, "HTTP $code", text.take(200).ifBlank { "HTTP $code" }, rawJson = text)
                }
                // A 2xx body that is not JSON throws here after sent is true. It therefore becomes
                // an indeterminate TIMEOUT response.
                val j = JSONObject(text)
                // Missing fields take defaults. A response without "approved" counts as declined.
                TerminalTransactionResponse(
                    approved = j.optBoolean("approved", false),
                    responseCode = j.optString("responseCode", ""),
                    responseText = j.optString("responseText", ""),
                    authCode = j.optString("authCode", ""),
                    refNum = j.optString("refNum", ""),
                    cardBrand = j.optString("cardBrand", ""),
                    last4 = j.optString("last4", ""),
                    baseAmount = j.optDouble("baseAmount", 0.0),
                    tipAmount = j.optDouble("tipAmount", 0.0),
                    totalAmount = j.optDouble("totalAmount", 0.0),
                    rawJson = text
                )
            } finally {
                // Also runs on the early return for a non-2xx status.
                c.disconnect()
            }
        } catch (e: Exception) {
            // Once the request has gone out, a lost or late answer leaves the outcome unknown.
            TerminalTransactionResponse(
                approved = false,
                responseCode = if (sent) "TIMEOUT" else "ERROR",
                responseText = "Terminal: ${e.message ?: e.javaClass.simpleName}",
                indeterminate = sent
            )
        }
    }
}
