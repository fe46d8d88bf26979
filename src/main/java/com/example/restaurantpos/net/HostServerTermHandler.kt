/*
 * Answers a peer's term check by first rejecting IPs in cooldown with 429, then verifying the auth
 * headers, then comparing the caller's term with this host's stored term. Every JSON reply carries
 * accepted, reason, this host's term and hostName. Auth failures are recorded against the IP and
 * successes clear it via recordIpSuccess, so the cooldown check has to come before any auth work.
 */
package com.example.restaurantpos.net

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun HostServer.handleTermRequest(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        val ip = getClientIp(call)
        val now = System.currentTimeMillis()

        if (isIpInCooldown(ip, now)) {
            call.respond(HttpStatusCode.TooManyRequests)
            return
        }

        // A missing or non-numeric term becomes 0, so it passes the stale check below unless the
        // stored term is negative.
        val incomingTerm = call.parameters["term"]?.toLongOrNull() ?: 0L
        val myTerm = repository.loadSettings().hostTerm

        if (!verifyAuthHeaders(call)) {
            recordIpFailure(ip, now)
            call.respondText(
                JSONObject().apply {
                    put("accepted", false)
                    put("reason", "bad_pin")
                    put("term", myTerm)
                    put("hostName", hostName)
                }.toString(),
                ContentType.Application.Json
            )
            return
        }

        recordIpSuccess(ip)

        // The caller holds a newer term, e.g. 5 against our 3, so this host is stale: it replies
        // first and then resets in a launched coroutine.
        if (incomingTerm > myTerm) {
            call.respondText(
                JSONObject().apply {
                    put("accepted", false)
                    put("reason", "stale_host")
                    put("term", myTerm)
                    put("hostName", hostName)
                }.toString(),
                ContentType.Application.Json
            )
            context.launch { resetStaleHost() }
            return
        }

        call.respondText(
            JSONObject().apply {
                put("accepted", true)
                put("reason", "")
                put("term", myTerm)
                put("hostName", hostName)
            }.toString(),
            ContentType.Application.Json
        )
    }
