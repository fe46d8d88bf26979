/*
 * Holds the state this PosRepository subclass uses to reach a remote host: the last working
 * endpoint, a test hook, when discovery last failed, and fixed path, timeout and retry-window
 * settings.
 */
package com.example.restaurantpos.net

import android.content.Context
import com.example.restaurantpos.data.PosRepository
import kotlinx.coroutines.sync.Mutex

class RemotePosRepository(context: Context) : PosRepository(context) {

    /** Son başarılı endpoint'in cache'i. */
    @Volatile private var cachedEndpoint: HostEndpoint? = null

    /** Test: discover yerine bu endpoint'i döndür. */
    internal var endpointOverrideForTest: (suspend () -> HostEndpoint?)? = null

    /** Negative-cache: son başarısız discover zamanı. */
    @Volatile
    private var lastDiscoverFailAt: Long = 0L

    /**
     * A coroutine Mutex suspends waiting callers instead of blocking their threads.
     */
    private val endpointMutex = Mutex()

    companion object {
        private const val ACTION_PATH = "/v1/action"

        // Timeouts are in milliseconds: 5 seconds to connect, 20 seconds to read.
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 20_000

        // A 30-second window in milliseconds, matched with lastDiscoverFailAt.
        private const val DISCOVER_NEGATIVE_TTL_MS = 30_000L
    }
}
