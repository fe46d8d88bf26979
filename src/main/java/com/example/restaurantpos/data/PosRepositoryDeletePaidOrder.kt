/*
 * Deletes a paid order with its items and payments inside one transaction, first returning stock
 * when the order still counts as a sale. The paid check, the stock query and the deletes run in
 * that order under the same transaction, so a failure in any step rolls all of them back.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes a paid order entirely, including its items and any payment
 * records, in a single DB transaction. Returns the number of orders
 * deleted (0 or 1).
 *
 * If the order isn't paid yet, or doesn't exist, this is a no-op.
 */
suspend fun PosRepository.deletePaidOrder(orderId: String): Int = withContext(Dispatchers.IO) {
    db.beginTransaction()
    try {
        val paid = db.rawQuery(
            "SELECT COUNT(*) FROM orders WHERE id = ? AND paid = 1",
            arrayOf(orderId)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Returning here skips setTransactionSuccessful, so endTransaction rolls back, and nothing
        // has been written yet.
        if (paid == 0) return@withContext 0
        // If the order was neither refunded nor voided, give back the stock it took.
        val counted = db.rawQuery(
            "SELECT COUNT(*) FROM orders WHERE id = ? AND paid = 1 AND refunded = 0 AND voided = 0",
            arrayOf(orderId)
        ).use { c -> c.moveToFirst() && c.getInt(0) > 0 }
        // Builds one pair per menu item with its summed quantity: rows A×2 and A×3 become (A, 5),
        // and rows with an empty item ID are left out.
        val adjustments = buildList {
            db.rawQuery(
                "SELECT menu_item_id, SUM(qty) FROM order_items WHERE order_id = ? AND menu_item_id <> '' GROUP BY menu_item_id",
                arrayOf(orderId)
            ).use { c ->
                while (c.moveToNext()) add(c.getString(0) to c.getInt(1))
            }
        }
        if (counted) applyStockAdjustmentsLocked(adjustments)
        // Wipe payments and items, then the order itself.
        wdb.delete("payments", "order_id = ?", arrayOf(orderId))
        wdb.delete("order_items", "order_id = ?", arrayOf(orderId))
        val n = wdb.delete("orders", "id = ? AND paid = 1", arrayOf(orderId))
        db.setTransactionSuccessful()
        n
    } finally {
        db.endTransaction()
    }
}
