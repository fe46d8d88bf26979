/*
 * Fetches a single order by id, returning null when nothing matches.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getOrder(id: String): Order? = withContext(Dispatchers.IO) {
    // LIMIT 1 stops after the first match, so even if an id appeared twice only one row would be
    // decoded.
    val c = db.rawQuery(
        "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, " +
            "order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, " +
            "change, saved_by, paid_by, customer_name, customer_phone, customer_address, " +
            "split_group, voided, voided_by, discount, coupon_code, void_reason " +
            "FROM orders WHERE id = ? LIMIT 1", arrayOf(id)
    )
    // moveToFirst is false on an empty result, which becomes the null return.
    val res = if (c.moveToFirst()) readOrderRow(c) else null
    c.close()
    res
}
