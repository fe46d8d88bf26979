/*
 * Keeps the cloud device token, tenant identity and entitlement in one private preferences file,
 * mirroring the entitlement into a StateFlow for observers. snapshot loads stored entitlement into
 * the flow once per process, and setEntitlement writes both preferences and flow. save and clear
 * update the flow after changing the token. A local 30-day trial clock starts on first query and
 * applies only while no token is stored.
 */
package com.example.restaurantpos.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** 设备令牌与授权状态存储。 */
object DeviceTokenStore {
    private fun prefs(context: Context) = context.getSharedPreferences("cloud_device", Context.MODE_PRIVATE)

    /**
     * Once true, snapshot returns the in-memory value instead of rereading preferences.
     */
    @Volatile
    private var entitlementLoaded = false
    val entitlement = MutableStateFlow(TenantEntitlement())

    fun snapshot(context: Context): TenantEntitlement {
        if (!entitlementLoaded) {
            entitlementLoaded = true
            // With nothing stored yet, entitled defaults to true and the times to 0.
            entitlement.value = TenantEntitlement(
                bound = token(context).isNotBlank(),
                entitled = prefs(context).getBoolean("ent_allowed", true),
                status = prefs(context).getString("ent_status", "") ?: "",
                reason = prefs(context).getString("ent_reason", "") ?: "",
                endsAt = prefs(context).getLong("ent_ends_at", 0),
                startedAt = prefs(context).getLong("ent_started_at", 0),
            )
        }
        return entitlement.value
    }

    fun setEntitlement(
        context: Context,
        status: String,
        entitled: Boolean,
        reason: String,
        endsAt: Long,
        startedAt: Long = 0L,
    ) {
        prefs(context).edit()
            .putString("ent_status", status)
            .putBoolean("ent_allowed", entitled)
            .putString("ent_reason", reason)
            .putLong("ent_ends_at", endsAt)
            .putLong("ent_started_at", startedAt)
            .apply()
        // Marks the flow as loaded so a later snapshot keeps this value; bound is always set
        // true here.
        entitlementLoaded = true
        entitlement.value = TenantEntitlement(true, entitled, status, reason, endsAt, startedAt)
    }

    fun localTrialStart(context: Context): Long {
        val sp = prefs(context)
        // A stored 0 means not started; the first call records now and later calls return that
        // same moment.
        val existing = sp.getLong("local_trial_start_ms", 0L)
        if (existing > 0L) return existing
        // 首次调用时记录本地试用开始时间
        val now = System.currentTimeMillis()
        sp.edit().putLong("local_trial_start_ms", now).apply()
        return now
    }

    fun localTrialEndsAt(context: Context): Long =
        if (token(context).isNotBlank()) 0L else localTrialStart(context) + 30L * 24 * 60 * 60 * 1000

    fun isLocalTrialExpired(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (token(context).isNotBlank()) return false
        val endsAt = localTrialEndsAt(context)
        // The endsAt > 0 check makes the token case, which returns 0, never count as expired.
        return endsAt > 0L && nowMs > endsAt
    }

    fun token(context: Context): String = prefs(context).getString("token", "") ?: ""
    fun tenantId(context: Context): String = prefs(context).getString("tenant_id", "") ?: ""
    fun tenantName(context: Context): String = prefs(context).getString("tenant_name", "") ?: ""

    fun save(context: Context, token: String, tenantId: String, tenantName: String = "") {
        prefs(context).edit()
            .putString("token", token)
            .putString("tenant_id", tenantId)
            .putString("tenant_name", tenantName)
            .apply()
        // snapshot loads stored entitlement first if needed, so only bound changes.
        entitlement.value = snapshot(context).copy(bound = true)
    }

    fun clear(context: Context) {
        // Removes every key in the file, including the local trial start, so the next trial query
        // starts a new period.
        prefs(context).edit().clear().apply()
        entitlement.value = TenantEntitlement()
    }
}
