/*
 * Lists the payment rows recorded against one order, ordered by ascending id, mapping each to a
 * Payment.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getPayments(orderId: String): List<Payment> = withContext(Dispatchers.IO) {
    val out = mutableListOf<Payment>()
    val c = db.rawQuery(
        "SELECT order_id, method, amount, cash_received, tip, created_at, paid_by " +
            "FROM payments WHERE order_id = ? ORDER BY id",
        arrayOf(orderId)
    )
    // A null method or paid_by becomes an empty string, while amount, cash_received and tip go
    // through money.
    while (c.moveToNext()) {
        out.add(
            Payment(
                orderId = c.getString(0),
                method = c.getString(1) ?: "",
                amount = money(c, 2),
                cashReceived = money(c, 3),
                tip = money(c, 4),
                createdAt = c.getLong(5),
                paidBy = c.getString(6) ?: ""
            )
        )
    }
    // An order with no payments yields an empty list.
    c.close()
    out
}
