/*
 * Fetches unfinished orders, meaning rows with both paid and voided equal to 0, oldest created_at
 * first, each decoded by readOrderRow.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Orders that are neither paid nor voided, oldest first. */
suspend fun PosRepository.getOpenTickets(): List<Order> = withContext(Dispatchers.IO) {
    // This column list is repeated verbatim in getOrder and getOrdersBetween, since all three hand
    // their cursor to readOrderRow.
    val c = db.rawQuery(
        "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, " +
            "order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, " +
            "change, saved_by, paid_by, customer_name, customer_phone, customer_address, " +
            "split_group, voided, voided_by, discount, coupon_code, void_reason " +
            "FROM orders WHERE paid = 0 AND voided = 0 ORDER BY created_at ASC", null
    )
    val out = mutableListOf<Order>()
    // With no open orders the loop never runs and an empty list is returned.
    while (c.moveToNext()) out.add(readOrderRow(c))
    c.close()
    out
}
