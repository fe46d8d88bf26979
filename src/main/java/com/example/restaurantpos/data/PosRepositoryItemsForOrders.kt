/*
 * Loads the line items of many orders at once and groups them by order id. Ids are de-duplicated
 * and split into chunks, and each chunk runs one IN query. Each row is appended to its order's
 * list in an insertion-ordered map, which is returned.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getItemsForOrders(orderIds: List<String>): Map<String, List<OrderItem>> = withContext(Dispatchers.IO) {
    // An empty list would produce an invalid "IN ()" clause, so it returns early; orders with no
    // items are likewise absent from the result.
    if (orderIds.isEmpty()) return@withContext emptyMap()
    val out = linkedMapOf<String, MutableList<OrderItem>>()
    val distinctIds = orderIds.distinct()
    // Queried in chunks to stay below SQLite's bound-parameter limit.
    for (chunk in distinctIds.chunked(400)) {
        val placeholders = chunk.joinToString(",") { "?" }
        val cursor = db.rawQuery(
            "SELECT order_id, item_name, price, qty, discount_pct, comped, modifiers, menu_item_id, line_id, kitchen_done, COALESCE(seat_number, 0), COALESCE(course_number, 1), COALESCE(comp_reason, '') FROM order_items WHERE order_id IN ($placeholders) ORDER BY line_id",
            chunk.toTypedArray()
        )
        while (cursor.moveToNext()) {
            val orderId = cursor.getString(0).orEmpty()
            val item = OrderItem(
                orderId,
                cursor.getString(1).orEmpty(),
                cursor.money(2),
                cursor.getInt(3),
                cursor.getDouble(4),
                cursor.getInt(5) == 1,
                cursor.getString(6).orEmpty(),
                cursor.getString(7).orEmpty(),
                cursor.getLong(8),
                cursor.getInt(9) == 1,
                cursor.getInt(10),
                cursor.getInt(11),
                if (cursor.columnCount > 12) cursor.getString(12).orEmpty() else ""
            )
            out.getOrPut(orderId) { mutableListOf() }.add(item)
        }
        cursor.close()
    }
    out
}
