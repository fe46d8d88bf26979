/*
 * Refunds an order in one transaction and returns refundOrderLocked's count. Its items go back to
 * stock with +1 only when that count shows a real state change.
 */
package com.example.restaurantpos.data

/**
 * Refund/void as a single transaction, adding stock back only when the
 * refund state flip actually happened.
 */
suspend fun PosRepository.refundOrderWithStock(orderId: String, refundedBy: String, reason: String): Int {
    db.beginTransaction()
    val touched: Int
    try {
        touched = refundOrderLocked(orderId, refundedBy, reason)
        if (stateFlipSucceeded(touched)) applyStockForOrderLocked(orderId, +1)
        db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    return touched
}
