/*
 * Records one finished order against a customer keyed by the normalized phone number. It reads the
 * current row through db, merges the new details with the stored ones, and writes the result
 * through wdb. The write updates the existing row or inserts a new one, and the merged Customer is
 * returned.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/** Increment loyalty snapshot after an order. */
internal class PosRepositoryApplyCustomerLoyalty(
    private val phoneRaw: String,
    private val repository: PosRepository,
    private val name: String,
    private val address: String,
    private val pointsEarned: Int,
    private val pointsRedeemed: Int,
    private val spentCents: Long,
) {
    suspend operator fun invoke(): Customer {
        val key = normalizePhone(phoneRaw)
        val now = System.currentTimeMillis()
        val cursor = repository.db.rawQuery(
            "SELECT phone, name, address, COALESCE(orders_count, 0), COALESCE(points, 0), COALESCE(total_spent_cents, 0) FROM customers WHERE phone = ? LIMIT 1",
            arrayOf(key),
        )
        // No matching row gives null, so every counter below starts from zero and the name and
        // address start empty.
        val existing = if (cursor.moveToFirst()) {
            Customer(
                cursor.getString(0),
                cursor.getString(1) ?: "",
                cursor.getString(2) ?: "",
                cursor.getInt(3),
                cursor.getInt(4),
                cursor.getLong(5),
            )
        } else {
            null
        }
        cursor.close()
        // Blank name or address arguments keep the stored values instead of erasing them.
        val nm = name.ifBlank { existing?.name ?: "" }
        val addr = address.ifBlank { existing?.address ?: "" }
        val ordersCount = (existing?.ordersCount ?: 0) + 1
        // Points never go below zero: 10 held, 5 earned and 20 redeemed gives -5, which is stored
        // as 0.
        val points = ((existing?.points ?: 0) + pointsEarned - pointsRedeemed).coerceAtLeast(0)
        // Negative spend counts as zero, so the total never shrinks.
        val totalSpent = (existing?.totalSpentCents ?: 0L) + spentCents.coerceAtLeast(0L)
        val updated = Customer(key, nm, addr, ordersCount, points, totalSpent)
        val v = ContentValues().apply {
            put("phone", key)
            put("name", nm)
            put("address", addr)
            put("last_used", now)
            put("orders_count", ordersCount)
            put("points", points)
            put("total_spent_cents", totalSpent)
        }
        // update returns the number of changed rows; 0 means no customer has this phone, so the
        // same values are inserted as a new row.
        if (repository.wdb.update("customers", v, "phone = ?", arrayOf(key)) == 0) {
            repository.wdb.insert("customers", null, v)
        }
        return updated
    }
}
