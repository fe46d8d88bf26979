/*
 * Waits 200 ms, then calls the server's onStopRequested callback if one is set, and otherwise
 * stops the server directly.
 */
package com.example.restaurantpos.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedStopAction(private val server: HostServer) {
    suspend fun CoroutineScope.invokeDelayedStop() {
        delay(200)
        val callback = server.onStopRequested
        if (callback != null) {
            callback()
        } else {
            server.stop()
        }
    }
}
