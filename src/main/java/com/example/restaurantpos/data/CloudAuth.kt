/*
 * Handles cloud authorization for the device. It builds a Bearer header from the stored device
 * token and attaches it to HTTP connections. It treats the device as bound when that token is
 * non-blank. It decides from a tenant entitlement whether login is blocked, and the current time
 * can be passed in. enrollDevice binds the device with a store code.
 */
package com.example.restaurantpos.data

import android.content.Context
import com.example.restaurantpos.ui.T
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 雲端認證。
 *
 * - [authHeader] 純函式：token 非空 → ("Authorization","Bearer <token>")；空 → ("","")。
 * - [apply] 對 HttpURLConnection：token 非空時補 Authorization header。
 * - [isBound] 本機是否已綁到 tenant（== DeviceTokenStore.token 非空）。
 * - [isHardBlocked] status == cancelled / suspended → 硬鎖。
 *
 * [isLoginBlocked] 只看傳入的 entitlement，不看 token。
 */
object CloudAuth {
    /**
     * A blank token gives an empty pair, and apply takes that as the signal to skip the header.
     */
    fun authHeader(token: String): Pair<String, String> =
        if (token.isNotBlank()) "Authorization" to "Bearer $token" else "" to ""

    /** 對 [conn] 連線補上 device-token Authorization header（沒有 token 就不補）。 */
    fun apply(conn: HttpURLConnection, context: Context) {
        val (name, value) = authHeader(DeviceTokenStore.token(context))
        if (name.isNotBlank()) conn.setRequestProperty(name, value)
    }

    /** Base of the cloud service; the system property pos.cloud.url points it elsewhere (a loopback stand-in). */
    fun baseUrl(): String = System.getProperty("pos.cloud.url") ?: "https://pos-support.example"

    /** 本機是否已綁到 tenant（綁過 = 有 device token）。 */
    fun isBound(context: Context): Boolean = DeviceTokenStore.token(context).isNotBlank()

    /** 硬鎖狀態：tenant cancelled / suspended。 */
    fun isHardBlocked(status: String): Boolean =
        status == "suspended" || status == "cancelled"

    /**
     * 是否封鎖 POS（依 [ent] 判定；[nowMs] 可注入）。
     *
     * 判定順序：
     * 1. 沒綁雲端（`ent.bound == false`）→ 不鎖
     * 2. status == suspended/cancelled → 鎖
     * 3. reason == trial_expired → 鎖（不做 7 天緩衝）
     * 4. reason == paid_expired / past_due 且 endsAt 超過到期 +7 天 → 鎖
     *    （到期日後 7 天內仍放行；超過才鎖。endsAt 必須 > 0 才視為有到期日）
     * 5. 其他 → 不鎖
     */
    fun isLoginBlocked(
        ent: TenantEntitlement,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // Order matters: an unbound entitlement is never blocked, even when its status is
        // suspended.
        if (!ent.bound) return false
        if (isHardBlocked(ent.status)) return true
        if (ent.reason == "trial_expired") return true
        // With endsAt at 1,000 ms, blocking starts once nowMs passes 604,801,000; an endsAt of
        // zero or less never blocks here.
        if (ent.reason == "paid_expired" || ent.reason == "past_due") {
            // 604_800_000 ms = 7 天
            if (ent.endsAt > 0L && nowMs > ent.endsAt + 604_800_000L) return true
        }
        return false
    }
}

/** Device activation with a store code (POST /v1/enroll): returns the bound tenant's name and keeps its
 *  token; throws with the server's reason when activation is refused. */
suspend fun enrollDevice(context: Context, code: String): String = withContext(Dispatchers.IO) {
    require(code.isNotBlank()) { T.tr("Please enter the enrollment code first.") }
    val body = JSONObject().put("code", code.trim()).put("install", DiagReport.installId(context))
        .put("device", android.os.Build.MODEL ?: "").toString().toByteArray(Charsets.UTF_8)
    val conn = (URL(CloudAuth.baseUrl() + "/v1/enroll").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        connectTimeout = 10_000; readTimeout = 15_000
        setRequestProperty("Content-Type", "application/json")
    }
    try {
        conn.outputStream.use { it.write(body) }
        val ok = conn.responseCode in 200..299
        val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        val reply = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        check(ok && reply.optBoolean("ok")) { reply.optString("error").ifBlank { "HTTP ${conn.responseCode}" } }
        val token = reply.optString("token").trim()
        val tenantId = reply.optString("tenantId").trim()
        check(token.isNotBlank() && tenantId.isNotBlank()) { "no token in reply" }
        DeviceTokenStore.save(context, token, tenantId, reply.optString("tenantName").trim())
        reply.optString("tenantName").ifBlank { tenantId }
    } finally {
        conn.disconnect()
    }
}
