/*
 * Loads every line of one order on the IO dispatcher. Each OrderItem takes its orderId from the
 * argument instead of from the row.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Returns all order items stored for the given order id */
suspend fun PosRepository.getItemsForOrder(orderId: String): List<OrderItem> = withContext(Dispatchers.IO) {
    buildList {
        // Missing seat numbers read as 0, missing course numbers as 1, and a missing comp reason
        // as an empty string.
        val c = db.rawQuery(
            "SELECT item_name, price, qty, discount_pct, comped, modifiers, menu_item_id, line_id, kitchen_done, " +
                "COALESCE(seat_number, 0), COALESCE(course_number, 1), COALESCE(comp_reason, '') " +
                "FROM order_items WHERE order_id = ?",
            arrayOf(orderId)
        )
        // comped and kitchenDone are true only when the stored integer equals 1.
        while (c.moveToNext()) add(
            OrderItem(
                orderId = orderId,
                itemName = c.getString(0), price = money(c, 1),
                qty = c.getInt(2), discountPct = c.getDouble(3),
                comped = c.getInt(4) == 1,
                modifiers = c.getString(5) ?: "", menuItemId = c.getString(6) ?: "",
                lineId = c.getLong(7), kitchenDone = c.getInt(8) == 1,
                seatNumber = c.getInt(9), courseNumber = c.getInt(10),
                compReason = if (c.columnCount > 11) c.getString(11) ?: "" else ""
            )
        )
        c.close()
    }
}
