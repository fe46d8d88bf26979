/*
 * Looks up one customer by phone after normalizing the raw input. It returns null when the
 * normalized number is blank or when no row matches.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getCustomer(phoneRaw: String): Customer? = withContext(Dispatchers.IO) {
    val p = normalizePhone(phoneRaw)
    if (p.isBlank()) return@withContext null
    // COALESCE turns null counters into 0, so getInt and getLong read zeros instead of depending
    // on how the cursor handles nulls.
    val c = db.rawQuery(
        "SELECT phone, name, address, COALESCE(orders_count, 0), COALESCE(points, 0), COALESCE(total_spent_cents, 0) FROM customers WHERE phone = ? LIMIT 1",
        arrayOf(p)
    )
    val customer = if (c.moveToFirst()) {
        Customer(
            phone = c.getString(0),
            name = c.getString(1) ?: "",
            address = c.getString(2) ?: "",
            ordersCount = c.getInt(3),
            points = c.getInt(4),
            totalSpentCents = c.getLong(5)
        )
    } else null
    c.close()
    customer
}
