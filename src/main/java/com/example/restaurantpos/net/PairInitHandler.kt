/*
 * Handles a pairing-init HTTP request. It first turns away clients that are in cooldown or over
 * the init rate limit, then reads and size-checks the body and validates the client name and hex
 * public key. It also requires a host PIN to be set. Only then does it reserve a pending-session
 * slot from HostServer, run HostPake.serverInit with the PIN, key and client IP, and bind the
 * result to that reservation. The reply is JSON with the session id, salt and server public key,
 * and any exit after reserving but before binding gives the slot back.
 */
package com.example.restaurantpos.net

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import org.json.JSONObject

class PairInitHandler(private val server: HostServer) {
    suspend operator fun invoke(ctx: PipelineContext<Unit, ApplicationCall>, unused: Unit) {
        val call = ctx.call
        val ip = server.getClientIp(call)
        val now = System.currentTimeMillis()
        
        // 1. Cooldown check
        if (server.isIpInCooldown(ip, now)) {
            call.respond(HttpStatusCode.TooManyRequests)
            return
        }
        // 2. Rate limit check
        if (server.isInitRateLimited(ip, now)) {
            call.response.status(HttpStatusCode.TooManyRequests)
            call.respond("Rate limit exceeded for pair init")
            return
        }

        // 3. Body size limit (max 2048 chars)
        val bodyStr = kotlin.runCatching {
            // The 2048 limit counts characters of the fully read body; a read failure becomes an
            // empty string, which then fails as invalid JSON rather than as oversized.
            call.receiveText()
        }.getOrDefault("")
        if (bodyStr.length > 2048) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Request entity too large")
            return
        }

        val json = kotlin.runCatching { JSONObject(bodyStr) }.getOrNull()
        if (json == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Invalid JSON payload")
            return
        }

        // 4. Field validation
        val clientName = json.optString("clientName", "")
        // optString yields an empty string when clientName is absent, so a missing name is
        // accepted and only names longer than 128 characters are refused.
        if (clientName.length > 128) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Client name too long")
            return
        }

        val clientPub = json.optString("clientPub", "").trim()
        // After trimming, the key must be 1 to 520 hex digits in either case; for example "0aFF"
        // passes and "0x0a" fails on the 'x'.
        if (clientPub.isBlank() || clientPub.length > HostPake.MAX_PUB_HEX_LENGTH || !clientPub.all { it in "0123456789abcdefABCDEF" }) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Invalid client public key")
            return
        }

        if (server.expectedPin.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Pairing not enabled on host")
            return
        }

        // 5. Pending session quota reservation
        val reservationRes = server.tryReserveSessionQuota(ip, now)
        // The quota is reserved only after all validation, so rejected requests never hold a slot;
        // the global limit maps to 503 and the per-IP limit to 429.
        when (reservationRes.outcome) {
            HostServer.ReservationOutcome.GLOBAL_LIMIT_EXCEEDED -> {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond("Too many pending pairing sessions")
                return
            }
            HostServer.ReservationOutcome.IP_LIMIT_EXCEEDED -> {
                call.response.status(HttpStatusCode.TooManyRequests)
                call.respond("Too many pending pairing sessions for this IP")
                return
            }
            HostServer.ReservationOutcome.RESERVED -> {
                // ok becomes true only after bindSession succeeds, so the finally block releases
                // the reservation on every earlier exit, including exceptions from serverInit or
                // bindSession.
                var ok = false
                try {
                    // Start the PAKE handshake for this client
                    val sessionResult = HostPake.serverInit(server.expectedPin, clientPub, ip)
                    if (sessionResult == null) {
                        // A null session result is answered with 400, and the reservation is freed
                        // before replying.
                        server.releaseReservation(reservationRes.reservationId)
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond("Invalid public key or parameters")
                        return
                    }
                    
                    // Bind the pending session
                    server.bindSession(reservationRes.reservationId, sessionResult)
                    ok = true

                    val sessionJson = JSONObject().apply {
                        put("sessionId", sessionResult.sessionId)
                        put("salt", sessionResult.saltHex)
                        put("serverPub", sessionResult.serverPubHex)
                    }.toString()
                    
                    // If sending this reply fails, the session stays bound because ok is already
                    // true.
                    call.respondText(sessionJson, ContentType.Application.Json)
                } finally {
                    if (!ok) {
                        server.releaseReservation(reservationRes.reservationId)
                    }
                }
            }
        }
    }
}
