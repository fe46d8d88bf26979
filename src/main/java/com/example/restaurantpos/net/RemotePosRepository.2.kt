package com.example.restaurantpos.net

import android.content.Context
import android.os.Build
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Repository that sends actions to the host device. The host endpoint is found from
 * the cache, a test override, the connection status, or discovery and ping; calls fall
 * back to a supplied local path when no endpoint is available.
 */
class RemotePosRepository(context: Context) : PosRepository(context) {
    /**
     * Set only after a successful lookup and reused by every later call until a failed post clears
     * it.
     */
    @Volatile private var cachedEndpoint: HostEndpoint? = null
    private val endpointMutex = Mutex()
    /**
     * Time of the last failed lookup; only checked when the address must come from discovery.
     */
    @Volatile private var lastDiscoverFailAt: Long = 0L

    // When set, replaces the endpoint lookup (still taken under the mutex).
    internal var endpointOverrideForTest: (suspend () -> HostEndpoint?)? = null

    suspend fun currentEndpoint(): HostEndpoint? = endpoint()

    private suspend fun endpoint(): HostEndpoint? {
        return endpointMutex.withLock {
            endpointOverrideForTest?.let { return@withLock it() }
            // Because withLock is inline, this returns from endpoint() and skips the rest of the
            // lookup; the lock is still released.
            cachedEndpoint?.let { return it }
            val store = SettingsStore(context)
            val st = HostBackup.connectionStatus.value
            var addr = st.hostAddress
            // A port of zero or less falls back to 8765.
            var port = st.hostPort.takeIf { it > 0 } ?: 8765
            if (addr.isBlank()) {
                val now = System.currentTimeMillis()
                // Example: a failure at 100000 ms makes a call at 120000 return null (20000 <
                // 30000), while a call at 131000 tries discovery again.
                if (lastDiscoverFailAt > 0 && now - lastDiscoverFailAt < 30_000) {
                    return null   // cooldown after a failed lookup
                }
                val discovered = withContext(Dispatchers.IO) { HostBackup.discoverHosts(context) }
                // Only the first discovered host is used; an empty result starts the cooldown.
                val pick = discovered.firstOrNull() ?: run {
                    lastDiscoverFailAt = System.currentTimeMillis()
                    return null
                }
                addr = pick.address
                port = pick.port
            }
            val settings = store.load()
            val pin = settings.hostModePin
            val deviceName = Build.MODEL ?: "TabPOS"
            var token = settings.hostDeviceToken
            if (token.isBlank()) {
                // No saved token yet: ping the host, then read the token again from settings
                val result = HostBackup.pingHost(context, addr, port, pin, settings.hostTerm, deviceName)
                // A failed ping or a missing token also sets the failure time, but the cooldown
                // only blocks later calls that need discovery.
                if (result.isFailure) { lastDiscoverFailAt = System.currentTimeMillis(); return null }
                token = store.load().hostDeviceToken
                if (token.isBlank()) { lastDiscoverFailAt = System.currentTimeMillis(); return null }
            }
            HostEndpoint(addr, port, token).also { cachedEndpoint = it }
        }
    }

    private fun clearEndpoint() {
        cachedEndpoint = null
    }

    /**
     * Posts the action to the host and parses the reply, or runs fallback when no endpoint is
     * found or the post fails.
     */
    private suspend fun <T> callOrFallback(
        action: String,
        params: JSONObject,
        parse: (Any?) -> T,
        fallback: suspend () -> T
    ): T {
        // An exception during lookup counts as no endpoint.
        val ep = try { endpoint() } catch (_: Exception) { null }
        if (ep == null) return fallback()
        try {
            // Posts a copy of params, so adding "action" leaves the caller's object unchanged.
            return parse(HostActionClient.post(ep, JSONObject(params.toString()).put("action", action)))
        } catch (e: IllegalArgumentException) {
            // Argument errors reach the caller, with no fallback and the cached endpoint kept.
            throw e
        } catch (e: Exception) {
            // Any other failure drops the cached endpoint, so the next call looks it up again.
            clearEndpoint()
            return fallback()
        }
    }
}
