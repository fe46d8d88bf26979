/*
 * Outbox sync state, where the defaults mean idle with nothing pending.
 */
package com.example.restaurantpos.net

data class OutboxSyncUiState(
    val pendingCount: Int = 0,
    val conflicts: List<OutboxConflictNotice> = emptyList(),
    val flushing: Boolean = false,
    val lastSyncError: String? = null
) {
    /**
     * Recomputed from conflicts on every read.
     */
    val conflictCount: Int get() = conflicts.size
}
