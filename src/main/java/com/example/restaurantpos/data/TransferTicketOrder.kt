/*
 * Moves one order to a new table in a single transaction. It reads the order's current table,
 * rewrites it, and marks the new table occupied. The old table is freed only when no unpaid,
 * unvoided order remains there.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 整单转台：把单张未结单从其当前桌台切到 [newTable]，并按需更新两桌的 occupied 状态。
 * 与 [transferTable] 的差别：本方法只搬动单张单，源桌下若还有别的未结单会保留 occupied。
 */
suspend fun PosRepository.transferTicket(orderId: String, newTable: String) =
    withContext(Dispatchers.IO) {
        wdb.beginTransaction()
        try {
            // This must be read before the update, because afterwards the row holds newTable. It
            // is null when orderId matches no row.
            val oldTable: String? = wdb.rawQuery(
                "SELECT table_name FROM orders WHERE id = ?",
                arrayOf(orderId),
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            wdb.update(
                "orders",
                ContentValues().apply { put("table_name", newTable) },
                "id = ?",
                arrayOf(orderId),
            )
            setTableStatusLocked(newTable, "occupied")
            // A blank or missing old table, or a move to the same table, skips the freeing check
            // entirely.
            if (!oldTable.isNullOrBlank() && oldTable != newTable) {
                val stillOpen = wdb.rawQuery(
                    "SELECT COUNT(*) FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0",
                    arrayOf(oldTable),
                ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
                // The count runs after the move. For example, if two open orders were at the old
                // table, one remains, so the table stays occupied.
                if (stillOpen == 0) setTableStatusLocked(oldTable, "free")
            }
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }
