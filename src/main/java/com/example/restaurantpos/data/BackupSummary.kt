package com.example.restaurantpos.data

/** Size of a backup archive and the counts it holds. */
data class BackupSummary(
    val zipSizeBytes: Long,
    val ordersCount: Int = -1,
    val itemsCount: Int  = -1,
)
