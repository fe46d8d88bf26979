/*
 * A suspending wrapper, so it must be called from a coroutine.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.net.OfflineOutboxSync

/**
 * Flushes the offline outbox right away, using the default for the second argument.
 */
internal suspend fun flushOfflineOutbox(context: Context) {
    OfflineOutboxSync.flushNow(context)
}
