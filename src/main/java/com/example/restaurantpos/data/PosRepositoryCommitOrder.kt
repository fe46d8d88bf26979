/*
 * Writes a new order with its items and payments, stock changes scaled by stockMultiplier, an
 * optional table status and a customer with a phone, all inside one transaction.
 */
package com.example.restaurantpos.data

/** [PosRepository.commitOrder] implementation. */
internal suspend fun PosRepository.commitOrderBlock(
    order: Order,
    payments: List<Payment>,
    items: List<OrderItem>,
    stockMultiplier: Int,
    tableUpdate: Pair<String, String>?,
    customer: Customer?,
) {
    assertMoneyWritable()
    db.beginTransaction()
    try {
        // A non-null tender message throws here, which skips setTransactionSuccessful, so nothing
        // is committed.
        TenderRules.check(order.total, order.paid, payments)?.let { throw IllegalArgumentException(it) }
        insertOrderLocked(order, items, payments)
        applyStockForItemsLocked(items, stockMultiplier)
        if (tableUpdate != null) setTableStatusLocked(tableUpdate.first, tableUpdate.second)
        customer?.takeIf { it.phone.isNotBlank() }?.let { saveCustomerLocked(it) }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
