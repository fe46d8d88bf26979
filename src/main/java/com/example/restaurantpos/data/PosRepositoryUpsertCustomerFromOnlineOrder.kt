/*
 * Records the customer from an online order, keyed by the phone after normalizePhone; phones under
 * 10 characters are skipped. A new phone gets a row with one order and zero points and spend. A
 * known phone keeps its stored name or address when the incoming value is blank.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.upsertCustomerFromOnlineOrder(phoneRaw: String, name: String, address: String, at: Long): Unit {
    val phone = normalizePhone(phoneRaw)
    if (phone.length < 10) return
    val existing = db.rawQuery("SELECT 1 FROM customers WHERE phone = ?", arrayOf(phone)).use { it.moveToFirst() }
    if (!existing) {
        val cv = ContentValues().apply {
            put("phone", phone)
            put("name", name)
            put("address", address)
            put("last_used", at)
            put("orders_count", 1)
            put("points", 0)
            put("total_spent_cents", 0)
        }
        db.insert("customers", null, cv)
    } else {
        val cv = ContentValues().apply {
            if (name.isNotBlank()) put("name", name)
            if (address.isNotBlank()) put("address", address)
            // last_used is refreshed on every call, even when name and address are both blank.
            put("last_used", at)
        }
        db.update("customers", cv, "phone = ?", arrayOf(phone))
        // Count this order against the returning customer.
        db.execSQL(
            "UPDATE customers SET orders_count = COALESCE(orders_count, 0) + 1 WHERE phone = ?",
            arrayOf(phone)
        )
    }
}
