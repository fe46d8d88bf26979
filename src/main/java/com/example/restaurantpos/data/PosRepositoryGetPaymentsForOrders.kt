/*
 * Loads every payment row for a set of order ids and groups them into a map keyed by order id. It
 * runs one IN query per chunk of ids and appends each row to its order's list.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.getPaymentsForOrders(orderIds: List<String>): Map<String, List<Payment>> {
    // Empty input returns an empty map without touching the database.
    if (orderIds.isEmpty()) return emptyMap()
    val result = mutableMapOf<String, MutableList<Payment>>()
    // Query in chunks so the number of bound parameters stays within SQLite's limit
    orderIds.distinct().chunked(400).forEach { chunk ->
        val placeholders = chunk.joinToString(",") { "?" }
        // Duplicates are dropped before chunking. For example, 1000 distinct ids run three queries
        // with 400, 400 and 200 placeholders.
        val c = db.rawQuery(
            "SELECT order_id, method, amount, cash_received, tip, created_at, paid_by FROM payments WHERE order_id IN ($placeholders) ORDER BY id",
            chunk.toTypedArray()
        )
        while (c.moveToNext()) {
            val payment = Payment(
                orderId = c.getString(0) ?: "",
                method = c.getString(1) ?: "",
                amount = money(c, 2),
                cashReceived = money(c, 3),
                tip = money(c, 4),
                createdAt = c.getLong(5),
                paidBy = c.getString(6) ?: ""
            )
            // Orders with no payments get no key, so callers must read a missing key as no
            // payments. Within each list, rows keep id order.
            result.getOrPut(payment.orderId) { mutableListOf() }.add(payment)
        }
        c.close()
    }
    return result
}
