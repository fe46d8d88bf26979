/*
 * Moves every open order at one table to another table, then marks the source free and the target
 * occupied, all in one transaction.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 转台：把未结单从 [fromTable] 转到 [toTable]，同步更新桌台占用状态（整桌）。 */
suspend fun PosRepository.transferTable(fromTable: String, toTable: String) = withContext(Dispatchers.IO) {
    wdb.beginTransaction()
    try {
        // Only orders with paid = 0 and voided = 0 move. Settled orders keep the old table name.
        wdb.update(
            "orders",
            ContentValues().apply { put("table_name", toTable) },
            "table_name = ? AND paid = 0 AND voided = 0",
            arrayOf(fromTable),
        )
        // The source table is freed even when no order matched.
        setTableStatusLocked(fromTable, "free")
        setTableStatusLocked(toTable, "occupied")
        wdb.setTransactionSuccessful()
    } finally {
        wdb.endTransaction()
    }
}
