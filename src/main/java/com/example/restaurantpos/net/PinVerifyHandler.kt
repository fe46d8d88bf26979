/*
 * Handles PIN verification: rejects IPs in cooldown, reads a small JSON body, takes the pending
 * session named by sessionId and compares clientProof with its expectedM1Hex. A match within the
 * one-minute window creates a device token, registers it and returns it sealed with the session
 * key, together with serverProof. A mismatch records an IP failure. Every reply carries the host
 * term and host name.
 */
package com.example.restaurantpos.net

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.core.readText

import org.json.JSONObject

class PinVerifyHandler(private val server: HostServer) {
    companion object {
        private const val MAX_BODY_BYTES = 2048
        private const val PIN_WINDOW_MS = 60_000L
    }

    suspend fun PipelineContext<Unit, ApplicationCall>.handle(@Suppress("UNUSED_PARAMETER") unit: Unit) {
        val ip = server.getClientIp(call)
        val now = System.currentTimeMillis()

        if (server.isIpInCooldown(ip, now)) {
            call.respond(HttpStatusCode.TooManyRequests)
            return
        }

        // Any failure while reading the body is treated as an empty body
        val bodyText = runCatching {
            val charset = call.request.contentCharset() ?: Charsets.UTF_8
            call.receiveChannel().readRemaining().readText(charset)
        }.getOrDefault("")

        if (bodyText.length > MAX_BODY_BYTES) {
            call.respond(HttpStatusCode.BadRequest, "Request entity too large")
            return
        }

        // Malformed JSON leaves json null, so sessionId and clientProof both become empty strings.
        val json = runCatching { JSONObject(bodyText) }.getOrNull()
        val sessionId = json?.optString("sessionId", "").orEmpty()
        val clientProof = json?.optString("clientProof", "").orEmpty()

        // The session is removed before it is checked, so each sessionId gets exactly one attempt,
        // and an expired or wrongly proven session cannot be retried.
        val pending = server.removeSession(sessionId)
        val hostTerm = server.repository.loadSettings().hostTerm

        // Sessions older than PIN_WINDOW_MS are rejected: created at 1000 and checked at 61001
        // gives 60001 > 60000, so the reply is bad_session.
        if (pending == null || now - pending.createdAt > PIN_WINDOW_MS) {
            call.respondText(JSONObject().apply {
                put("accepted", false)
                put("reason", "bad_session")
                put("term", hostTerm)
                put("hostName", server.hostName)
            }.toString(), ContentType.Application.Json)
            return
        }

        // The hex comparison ignores case, so proofs in upper or lower case both match.
        if (!pending.expectedM1Hex.equals(clientProof, ignoreCase = true)) {
            // Only proof mismatches count toward the IP cooldown; bad sessions do not.
            server.recordIpFailure(ip, now)
            call.respondText(JSONObject().apply {
                put("accepted", false)
                put("reason", "bad_pin")
                put("term", hostTerm)
                put("hostName", server.hostName)
            }.toString(), ContentType.Application.Json)
            return
        }

        server.recordIpSuccess(ip)
        val deviceToken = HostCrypto.generateDeviceToken()
        server.registerToken(deviceToken)

        val sealed = HostCrypto.seal(pending.sessionKeyHex, deviceToken.toByteArray(Charsets.UTF_8))

        call.respondText(JSONObject().apply {
            put("accepted", true)
            put("serverProof", pending.serverM2Hex)
            // Each sealed byte becomes two lowercase hex digits, so a byte of 10 is written as 0a.
            put("sealedPayload", sealed.joinToString("") { b -> "%02x".format(b) })
            put("term", hostTerm)
            put("hostName", server.hostName)
        }.toString(), ContentType.Application.Json)
    }
}
