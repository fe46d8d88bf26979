/*
 * Pure helpers that pick the next term and decide when a takeover may be offered.
 */
package com.example.restaurantpos.net

fun nextTerm(seenTerm: Long, localTerm: Long): Long = maxOf(seenTerm, localTerm) + 1L

fun shouldOfferTakeover(
    nowMillis: Long,
    lastHostSeenMillis: Long,
    hasLocalBackup: Boolean,
): Boolean {
    // A timestamp of zero or less means the host was never seen, so no takeover is offered.
    if (lastHostSeenMillis <= 0L) return false
    return nowMillis - lastHostSeenMillis > 30 * 60 * 1000L && hasLocalBackup
}
