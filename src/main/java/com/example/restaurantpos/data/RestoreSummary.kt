/*
 * Restore result: both counts default to -1, and the safety backup path is required.
 */
package com.example.restaurantpos.data

data class RestoreSummary(
    val ordersCount: Int = -1,
    val itemsCount: Int = -1,
    val safetyBackupPath: String
)
