/*
 * Returns orders created within a millisecond range, newest first, decoded through readOrderRow.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getOrdersBetween(startMillis: Long, endMillis: Long): List<Order> = withContext(Dispatchers.IO) {
    // The bounds are bound as strings because rawQuery takes only String arguments, and BETWEEN
    // includes both ends, so start 1000 and end 2000 match created_at 1000 and 2000 alike, while a
    // start above the end matches nothing.
    val c = db.rawQuery(
        "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, " +
            "order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, " +
            "change, saved_by, paid_by, customer_name, customer_phone, customer_address, " +
            "split_group, voided, voided_by, discount, coupon_code, void_reason " +
            "FROM orders WHERE created_at BETWEEN ? AND ? ORDER BY created_at DESC",
        arrayOf(startMillis.toString(), endMillis.toString())
    )
    val out = mutableListOf<Order>()
    while (c.moveToNext()) out.add(readOrderRow(c))
    c.close()
    out
}
