/*
 * Lists the cash drawer transactions of one shift in ascending id order and maps each row to a
 * DrawerTransaction on the IO dispatcher.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getDrawerTransactions(shiftId: Long): List<DrawerTransaction> = withContext(Dispatchers.IO) {
    buildList {
        val c = db.rawQuery(
            "SELECT id, shift_id, type, amount, reason, user, created_at FROM drawer_transactions WHERE shift_id = ? ORDER BY id ASC",
            arrayOf(shiftId.toString())
        )
        while (c.moveToNext()) {
            // Null type, reason and user become empty strings, and amount is read through money
            // like the shift cash columns.
            add(
                DrawerTransaction(
                    id = c.getLong(0),
                    shiftId = c.getLong(1),
                    type = c.getString(2) ?: "",
                    amount = money(c, 3),
                    reason = c.getString(4) ?: "",
                    user = c.getString(5) ?: "",
                    createdAt = c.getLong(6)
                )
            )
        }
        c.close()
    }
}
