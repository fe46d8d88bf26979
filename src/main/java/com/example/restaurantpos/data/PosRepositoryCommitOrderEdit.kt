/*
 * Rewrites an existing order with its items and payments, applies per-key stock deltas, and
 * optionally sets a table status and saves a customer with a phone, committing all of it together
 * or none of it.
 */
package com.example.restaurantpos.data

/** [PosRepository.commitOrderEdit] implementation. */
internal suspend fun PosRepository.commitOrderEditBlock(
    order: Order,
    payments: List<Payment>,
    items: List<OrderItem>,
    stockDeltas: List<Pair<String, Int>>,
    tableUpdate: Pair<String, String>?,
    customer: Customer?,
) {
    assertMoneyWritable()
    db.beginTransaction()
    try {
        TenderRules.check(order.total, order.paid, payments)?.let { throw IllegalArgumentException(it) }
        updateOrderLocked(order, items, payments)
        // An empty delta list skips the stock step entirely.
        if (stockDeltas.isNotEmpty()) applyStockAdjustmentsLocked(stockDeltas)
        if (tableUpdate != null) setTableStatusLocked(tableUpdate.first, tableUpdate.second)
        customer?.takeIf { it.phone.isNotBlank() }?.let { saveCustomerLocked(it) }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
