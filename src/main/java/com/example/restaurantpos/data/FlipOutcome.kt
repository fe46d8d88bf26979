/*
 * Packs the result of a local commit of a flipped order into two flags, with shared constants for
 * the three combinations callers use.
 */
package com.example.restaurantpos.data

/**
 * Outcome of committing a flipped order locally: whether the commit
 * persisted, and whether it was refused because the PIN was rejected.
 */
data class FlipOutcome(val committed: Boolean, val pinRejected: Boolean = false) {
    companion object {
        val COMMITTED = FlipOutcome(committed = true)
        val NOT_COMMITTED = FlipOutcome(committed = false)
        /** PIN verification rejected the report. */
        val PIN_REJECTED = FlipOutcome(committed = false, pinRejected = true)
    }
}
