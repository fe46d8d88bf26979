/*
 * Diagnostics for support: a stable per-install id, and submit, which POSTs the crash log with a
 * short device and settings summary (when the settings could be read) to the cloud service's /v1/report and returns its reference.
 */
package com.example.restaurantpos.data

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DiagReport {
    /** Made once and kept in preferences, so it survives restarts (not reinstalls). */
    fun installId(context: Context): String {
        val p = context.getSharedPreferences("diag", Context.MODE_PRIVATE)
        return p.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("install_id", it).apply()
        }
    }

    suspend fun submit(context: Context, settings: PosSettings?): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("install", installId(context))
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                .put("at", System.currentTimeMillis())
                .put("settings", settings?.let {
                    JSONObject()
                        .put("companyName", it.companyName)
                        .put("tabletNo", it.tabletNo)
                        .put("hostModeEnabled", it.hostModeEnabled)
                        .put("onlineOrdersEnabled", it.onlineOrdersEnabled)
                        .put("uiLanguage", it.uiLanguage)
                })
                .put("log", CrashLog.report(context) ?: "")
                .toString().toByteArray(Charsets.UTF_8)
            val conn = (URL(CloudAuth.baseUrl() + "/v1/report").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 10_000; readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
                setFixedLengthStreamingMode(body.size)
            }
            try {
                CloudAuth.apply(conn, context)
                conn.outputStream.use { it.write(body) }
                check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
                val reply = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                reply.optString("id").ifBlank { error("no reference in reply") }
            } finally {
                conn.disconnect()
            }
        }
    }
}
