/*
 * Totals paid, unrefunded, unvoided orders created in a time range, grouped by payment method.
 * Payment rows are summed first. Paid orders with no payment rows are then folded in under their
 * own payment_method, either merged into an existing entry or added as a new one, and the list is
 * re-sorted by amount.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getMethodTotals(startMillis: Long, endMillis: Long): List<MethodTotal> = withContext(Dispatchers.IO) {
    val list = mutableListOf<MethodTotal>()
    // COUNT(DISTINCT) keeps an order split over several payment rows from counting twice; BETWEEN
    // includes both ends.
    val c = db.rawQuery(
        """SELECT pm.method, COALESCE(SUM(pm.amount), 0), COUNT(DISTINCT pm.order_id)
               FROM payments pm
               JOIN orders o ON o.id = pm.order_id
               WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ?
               GROUP BY pm.method ORDER BY 2 DESC""",
        arrayOf(startMillis.toString(), endMillis.toString())
    )
    while (c.moveToNext()) list.add(MethodTotal(c.getString(0), c.money(1), c.getInt(2)))
    c.close()

    // Paid orders without payment rows count under their own payment_method.
    val fallback = db.rawQuery(
        """SELECT o.payment_method, COALESCE(SUM(o.total), 0), COUNT(*)
               FROM orders o
               WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ?
                 AND o.payment_method <> '' AND NOT EXISTS (SELECT 1 FROM payments pm WHERE pm.order_id = o.id)
               GROUP BY o.payment_method ORDER BY 2 DESC""",
        arrayOf(startMillis.toString(), endMillis.toString())
    )
    while (fallback.moveToNext()) {
        val method = fallback.getString(0)
        val existingIndex = list.indexOfFirst { it.method == method }
        if (existingIndex >= 0) {
            val existing = list[existingIndex]
            val fallbackAmount = fallback.money(1)
            // The sum is NaN when the money migration failed or either amount is NaN.
            val amount = if (!PosDatabase.moneyMigrationFailed && !existing.amount.isNaN() && !fallbackAmount.isNaN()) existing.amount + fallbackAmount else Double.NaN
            list[existingIndex] = existing.copy(amount = amount, orders = existing.orders + fallback.getInt(2))
        } else {
            // The '<>' filter also drops NULL methods, so method is non-null here.
            list.add(MethodTotal(method!!, fallback.money(1), fallback.getInt(2)))
        }
    }
    fallback.close()
    // Re-sorting is needed because merges and appends break the query order; Double comparison
    // puts NaN amounts first.
    list.sortedByDescending { it.amount }
}
