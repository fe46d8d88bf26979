/*
 * Returns up to limit customers, most recently used first, on the IO dispatcher. Each row is
 * mapped the same way as in the single-customer lookup.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getCustomers(limit: Int): List<Customer> = withContext(Dispatchers.IO) {
    buildList {
        val c = db.rawQuery(
            "SELECT phone, name, address, COALESCE(orders_count, 0), COALESCE(points, 0), COALESCE(total_spent_cents, 0) FROM customers ORDER BY last_used DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        while (c.moveToNext()) add(
            Customer(
                phone = c.getString(0),
                name = c.getString(1) ?: "",
                address = c.getString(2) ?: "",
                ordersCount = c.getInt(3),
                points = c.getInt(4),
                totalSpentCents = c.getLong(5)
            )
        )
        c.close()
    }
}
