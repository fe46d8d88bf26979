/*
 * Handles each call as a chain of checks, and any check can end it early. A client IP in cooldown
 * gets 429, and failed header verification gets 403 and is counted against that IP. A body over
 * the size limit gets 413, and one that is not a JSON object gets 400. Only a call that passes
 * every check reaches dispatchAction, whose return value or thrown exception is wrapped in a JSON
 * envelope carrying an "ok" flag. All per-client state lives in the server; this class keeps only
 * that reference.
 */
package com.example.restaurantpos.net

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import kotlin.reflect.typeOf

import org.json.JSONArray
import org.json.JSONObject

/**
 * Request handler used by [HostServer.start]: rate-limits by client IP, checks the
 * auth headers, parses the body as a JSON action, dispatches it and replies with
 * the result (or the error) as JSON.
 */
internal class HostServerPipelineAction(private val server: HostServer) {

    /**
     * The unit argument is ignored; everything comes from the call held by the pipeline context.
     */
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
            val call = context.context
            val clientIp = server.getClientIp(call)
            // One timestamp serves both the cooldown check and any failure record, so the two
            // agree on when this request happened.
            val now = System.currentTimeMillis()

            if (server.isIpInCooldown(clientIp, now)) {
                call.respond(HttpStatusCode.TooManyRequests)
                return
            }

            if (!server.verifyAuthHeaders(call)) {
                server.recordIpFailure(clientIp, now)
                call.response.status(HttpStatusCode.Forbidden)
                call.respond("Forbidden")
                return
            } else {
                // A passing check is always reported, so the server's per-IP bookkeeping sees
                // successes as well as failures.
                server.recordIpSuccess(clientIp)
            }
            // Any failure while reading the body is treated as an empty body.
            val bodyRaw = runCatching {
                val charset = try {
                    // With no charset in Content-Type, the text is decoded as UTF-8.
                    call.request.contentCharset() ?: Charsets.UTF_8
                } catch (e: BadContentTypeFormatException) {
                    // This exception is also caught by the enclosing runCatching, so a malformed
                    // Content-Type ends up as an empty body.
                    throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
                }
                val channel = call.receiveNullable<ByteReadChannel>()
                    ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
                channel.readRemaining().readText(charset = charset)
            }.getOrDefault("")
            // The limit counts decoded characters, not bytes, so a body of exactly 8,000,000
            // characters is accepted.
            if (bodyRaw.length > 8_000_000) {
                call.response.status(HttpStatusCode(413, "Payload Too Large"))
                call.respond("Request entity too large")
                return
            }
            // An empty body from a failed read stops here: JSONObject("") throws, so the client
            // gets 400 "Invalid JSON payload".
            val json = runCatching { JSONObject(bodyRaw) }.getOrNull()
            if (json == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid JSON payload")
                return
            }
            try {
                val result = server.dispatchAction(json)
                val out = JSONObject().apply {
                    put("ok", true)
                    put(
                        "result",
                        when (result) {
                            // Values that org.json stores natively pass through unchanged; any
                            // other type is sent as its toString text, so a List becomes a JSON
                            // string rather than an array.
                            null -> JSONObject.NULL
                            is Boolean, is Int, is Long, is Double, is String, is JSONObject ->
                                result
                            is JSONArray -> result
                            else -> result.toString()
                        }
                    )
                }
                call.respondText(out.toString(), ContentType.Application.Json)
            } catch (e: IllegalArgumentException) {
                val out = JSONObject().apply {
                    put("ok", false)
                    put("errorKind", "IllegalArgumentException")
                    put("error", e.message ?: "bad request")
                }
                // No status is set here, so an IllegalArgumentException is answered with the
                // default status, while every other exception gets 500.
                call.respondText(out.toString(), ContentType.Application.Json)
            } catch (e: Exception) {
                val out = JSONObject().apply {
                    put("ok", false)
                    // The runtime class's simple name lets the client tell error kinds apart.
                    put("errorKind", e::class.java.simpleName)
                    put("error", e.message ?: "host error")
                }
                call.respondText(
                    out.toString(),
                    ContentType.Application.Json,
                    status = HttpStatusCode.InternalServerError
                )
            }
        }
}
