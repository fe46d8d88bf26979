/*
 * Collects string codes for outbox conflicts, most of them about an occupied table.
 */
package com.example.restaurantpos.data

/**
 * Diagnostic reason codes for outbox conflicts.
 */
object OutboxConflictReason {
    const val TABLE_OCCUPIED = "table_occupied"

    const val BUSINESS_REJECTION = "business_rejection"

    /**
     * These variants add a suffix to the table_occupied code for the edit, split, paid and
     * transfer cases.
     */
    const val TABLE_OCCUPIED_EDIT_PRESERVED = "table_occupied_edit_preserved"

    const val TABLE_OCCUPIED_SPLIT_REROUTED = "table_occupied_split_rerouted"

    const val TABLE_OCCUPIED_PAID_PRESERVED = "table_occupied_paid_preserved"
    const val TABLE_OCCUPIED_TRANSFER_PRESERVED = "table_occupied_transfer_preserved"
}
