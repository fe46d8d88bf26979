/*
 * Fetches pending remote commands for this install from the support server, applies each one and
 * reports its outcome back. When a device token is stored, the entitlement endpoint is queried
 * first and its result saved through DeviceTokenStore, independently of the command fetch.
 * Commands are then read from one GET request and handled in array order; each is applied with
 * freshly loaded settings, logged to CrashLog, then acknowledged by a separate POST. The install
 * id and base URL are read once and shared by all three kinds of request.
 */
package com.example.restaurantpos.data

import android.content.Context
import com.example.restaurantpos.PosApplication
import com.example.restaurantpos.service.RemoteControl
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Polls the support server for pending remote commands, runs each one through
 * RemoteControl.applyCommand and acknowledges it back to the server.
 *
 * When the device holds a device token, the entitlement state is refreshed
 * first (best-effort).
 */
internal object CloudCommandPoller {

    suspend operator fun invoke(context: Context) {
        val install = DiagReport.installId(context)
        val endpoint = CloudAuth.baseUrl()
        if (DeviceTokenStore.token(context).isNotBlank()) {
            // Best-effort entitlement refresh; failures are ignored.
            runCatching {
                val conn = (URL("$endpoint/v1/cloud/entitlement").openConnection() as HttpURLConnection)
                    .apply {
                        connectTimeout = 10_000
                        readTimeout = 15_000
                    }
                CloudAuth.apply(conn, context)
                // A non-2xx status, a body whose "ok" is false or any exception leaves the stored
                // entitlement unchanged.
                if (conn.responseCode in 200..299) {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(body)
                    if (json.optBoolean("ok")) {
                        // Null or missing timestamps become 0L, so with paidUntil null and
                        // trialEndsAt 500 the stored end is maxOf(0, 500) = 500.
                        val paidUntil = if (json.isNull("paidUntil")) 0L else json.optLong("paidUntil")
                        val trialEndsAt = if (json.isNull("trialEndsAt")) 0L else json.optLong("trialEndsAt")
                        val trialStartedAt = if (json.isNull("trialStartedAt")) 0L else json.optLong("trialStartedAt")
                        // A missing "entitled" field counts as true, and missing "status" or
                        // "reason" fields become empty strings.
                        DeviceTokenStore.setEntitlement(
                            context,
                            json.optString("status"),
                            json.optBoolean("entitled", true),
                            json.optString("reason"),
                            // The later of the paid-until and trial-end timestamps.
                            maxOf(paidUntil, trialEndsAt),
                            trialStartedAt,
                        )
                    }
                }
                conn.disconnect()
            }
        }
        // The query asks for at most 10 commands, with the install id URL-encoded.
        val url = URL(
            "$endpoint/v1/cmds?install=${URLEncoder.encode(install, "UTF-8")}&n=10",
        )
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        // The finally block disconnects even on the non-2xx early return, which ends the whole
        // call without applying anything.
        val body = try {
            CloudAuth.apply(conn, context)
            if (conn.responseCode !in 200..299) return
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // A body that is not a JSON object, or that lacks an "items" array, ends the poll
        // silently.
        val items = runCatching { JSONObject(body).optJSONArray("items") }.getOrNull() ?: return
        val app = context.applicationContext as? PosApplication
        // A new PosRepository is built when the application is not a PosApplication or its
        // repository is null.
        val repo = app?.repository ?: PosRepository(context)
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Already-acked items, and items without a "cmd" object, are skipped with no ack sent.
            if (item.optBoolean("acked")) continue
            val id = item.optString("id")
            val cmd = item.optJSONObject("cmd") ?: continue
            // Settings are reloaded for every command rather than once per batch.
            val current = SettingsStore(context).load()
            // An exception from applyCommand becomes a false result with its message, so the ack
            // still reports it.
            val (ok, msg) = runCatching {
                RemoteControl.applyCommand(context, repo, current, cmd)
            }.getOrElse { false to "error: ${it.message}" }
            CrashLog.note("cloudcmd", "cmd $id ok=$ok $msg")
            // Ack back (best-effort).
            runCatching {
                val ack = URL(
                    "$endpoint/v1/cmdack?install=${URLEncoder.encode(install, "UTF-8")}" +
                        "&id=${URLEncoder.encode(id, "UTF-8")}",
                )
                val ackConn = (ack.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    doOutput = true
                }
                CloudAuth.apply(ackConn, context)
                ackConn.setRequestProperty("Content-Type", "application/json")
                val ackBytes = JSONObject().put("ok", ok).put("msg", msg).toString().toByteArray(Charsets.UTF_8)
                // Fixed-length mode sends the body with a known Content-Length instead of chunked
                // encoding.
                ackConn.setFixedLengthStreamingMode(ackBytes.size)
                ackConn.outputStream.use { o -> o.write(ackBytes) }
                ackConn.responseCode // sends the request
                ackConn.disconnect()
            }
        }
    }
}
