/*
 * Applies a batch of stock adjustments in one transaction, so all of them commit or none do.
 */
package com.example.restaurantpos.data

internal class PosRepositoryAdjustStock(
    private val adjustments: List<Pair<String, Int>>,
    private val repository: PosRepository,
) {
    suspend operator fun invoke() {
        if (adjustments.isEmpty()) return
        repository.db.beginTransaction()
        try {
            repository.applyStockAdjustmentsLocked(adjustments)
            repository.db.setTransactionSuccessful()
        } finally {
            // Success is only marked after the adjustments finish, so an exception there rolls
            // everything back.
            repository.db.endTransaction()
        }
    }
}
