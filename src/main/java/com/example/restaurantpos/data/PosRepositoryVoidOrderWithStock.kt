/*
 * Voids an order and applies its stock with +1 in one transaction, but only if voidOrderLocked's
 * result shows the state flipped.
 */
package com.example.restaurantpos.data

internal suspend fun PosRepository.voidOrderWithStock(orderId: String, voidedBy: String, paid: Boolean, reason: String): Int {
    db.beginTransaction()
    val flipped = try {
        val result = voidOrderLocked(orderId, voidedBy, paid, reason)
        if (stateFlipSucceeded(result)) {
            applyStockForOrderLocked(orderId, +1)
        }
        db.setTransactionSuccessful()
        result
    } finally {
        // If anything throws before setTransactionSuccessful, endTransaction rolls back both
        // steps.
        db.endTransaction()
    }
    return flipped
}
