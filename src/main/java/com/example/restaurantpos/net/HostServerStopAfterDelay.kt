/*
 * Waits 200 ms, then calls onStopRequested if set, else stop().
 */
package com.example.restaurantpos.net

internal suspend fun HostServer.stopAfterDelay() {
        kotlinx.coroutines.delay(200)
        onStopRequested?.invoke() ?: stop()
    }
