/*
 * Appends one drawer transaction stamped with the current time and returns a DrawerTransaction
 * echoing the inputs. The returned amount keeps its Double form while the table stores cents.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/** Record a drawer transaction for a shift. */
suspend fun PosRepository.recordDrawerTransaction(shiftId: Long, type: String, amount: Double, reason: String, user: String): DrawerTransaction {
    val now = System.currentTimeMillis()
    val id = wdb.insert("drawer_transactions", null, ContentValues().apply {
        put("shift_id", shiftId); put("type", type); put("amount", Money.toCents(amount))
        put("reason", reason); put("user", user); put("created_at", now)
    })
    return DrawerTransaction(id, shiftId, type, amount, reason, user, now)
}
