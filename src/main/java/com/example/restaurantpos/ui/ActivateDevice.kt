/*
 * Binds this device to a tenant with the entered enrollment code. If a token already exists, it
 * first uploads a backup of the current data, and a failed backup stops it before enrolling.
 * enrollDevice POSTs the code to the cloud service's /v1/enroll and stores the token it returns.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.CloudAuth
import com.example.restaurantpos.data.CloudDbBackup
import com.example.restaurantpos.data.DeviceTokenStore
import com.example.restaurantpos.data.DiagReport
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Returns the bound tenant's name; throws with the server's reason when activation is refused. */
internal suspend fun enrollDevice(context: Context, code: String): String = withContext(Dispatchers.IO) {
    require(code.isNotBlank()) { tr("Please enter the enrollment code first.") }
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

internal suspend fun activateDevice(
    context: Context,
    vm: PosViewModel,
    enrollMsg: MutableState<String?>,
    enrollBusy: MutableState<Boolean>,
    enrollCode: MutableState<String>,
    boundTenant: MutableState<String?>,
) {
    try {
        val oldToken = DeviceTokenStore.token(context)
        // A blank token means no earlier binding, so there is nothing to back up.
        if (oldToken.isNotBlank()) {
            enrollMsg.value = tr("Backing up current store data to its original tenant before switching…")
            val bak = CloudDbBackup
                .uploadNow(context, vm.repo)
            if (bak.isFailure) {
                enrollMsg.value = tr("Backup failed — activation cancelled.") +
                    " " + (bak.exceptionOrNull()?.message ?: "").take(120)
                enrollBusy.value = false
                return
            }
        }
        val tenant = enrollDevice(
            context,
            enrollCode.value,
        )
        boundTenant.value = tenant
        enrollMsg.value = tr("Bound successfully.")
        // The code is cleared only after enrollment returns a tenant.
        enrollCode.value = ""
    } catch (e: Exception) {
        // A failure in the backup or in enrollment shows its message here, cut to 200 characters.
        enrollMsg.value = (e.message ?: "failed").take(200)
    }
    // Both success and caught exceptions reach this line, while the backup-failure path clears the
    // flag itself before returning.
    enrollBusy.value = false
}
