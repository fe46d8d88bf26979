/*
 * Moves a table's open tickets onto another table in one transaction, either by reassigning them
 * or by folding them into the target's oldest open ticket, then marks the source free and the
 * target occupied.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.mergeTables(mergeTicketsIntoSingleOrder: Boolean, sourceTable: String, targetTable: String) {
    wdb.beginTransaction()
    try {
        if (!mergeTicketsIntoSingleOrder) {
            val cv = ContentValues().apply { put("table_name", targetTable) }
            // Reassign mode: every unpaid, unvoided ticket on the source table keeps its items and
            // only changes its table.
            wdb.update("orders", cv, "table_name = ? AND paid = 0 AND voided = 0", arrayOf(sourceTable))
        } else {
            var targetOrderId: String? = null
            // The oldest open ticket on the target table becomes the one that absorbs the source
            // tickets.
            wdb.rawQuery("SELECT id FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0 ORDER BY created_at ASC LIMIT 1", arrayOf(targetTable)).use { c ->
                if (c.moveToFirst()) targetOrderId = c.getString(0)
            }
            val fromOrders = ArrayList<String>()
            wdb.rawQuery("SELECT id FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0", arrayOf(sourceTable)).use { c ->
                while (c.moveToNext()) fromOrders.add(c.getString(0))
            }
            if (targetOrderId == null || fromOrders.isEmpty()) {
                // No target ticket yet, or nothing to merge: safely move the active ticket(s) over.
                val cv = ContentValues().apply { put("table_name", targetTable) }
                wdb.update("orders", cv, "table_name = ? AND paid = 0 AND voided = 0", arrayOf(sourceTable))
            } else {
                for (srcId in fromOrders) {
                    if (srcId == targetOrderId) continue
                    // The total is raised by the source's line sum before its items move; in the
                    // reverse order the subquery would find no items and add zero.
                    wdb.execSQL("UPDATE orders SET total = total + (SELECT COALESCE(SUM(price*qty),0) FROM order_items WHERE order_id = ?) WHERE id = ?", arrayOf(srcId, targetOrderId!!))
                    wdb.execSQL("UPDATE order_items SET order_id = ? WHERE order_id = ?", arrayOf(targetOrderId!!, srcId))
                    wdb.delete("orders", "id = ?", arrayOf(srcId))
                }
            }
        }
        setTableStatusLocked(sourceTable, "free")
        setTableStatusLocked(targetTable, "occupied")
        wdb.setTransactionSuccessful()
    } finally {
        wdb.endTransaction()
    }
}
