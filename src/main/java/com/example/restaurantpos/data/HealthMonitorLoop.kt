/*
 * Loops forever, suspending between health checks, and stops only when its coroutine is cancelled
 * during delay.
 */
package com.example.restaurantpos.data

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Runs the health check every 20 seconds, ignoring any failure of a single check.
 */
suspend fun healthMonitorLoop(appCtx: Context?) {
    while (true) {
        // A null appCtx throws inside runCatching, so it is swallowed and looping continues.
        runCatching { HealthMonitor.check(appCtx!!) }
        delay(20_000L)
    }
}
