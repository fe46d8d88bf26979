/*
 * Folds the source tickets into a target ticket in one transaction, moving their items and adding
 * their line totals. It then frees any source table that is left with no open ticket.
 */
package com.example.restaurantpos.data

internal suspend fun PosRepository.mergeTickets(sourceIds: List<String>, targetOrderId: String) {
    db.beginTransaction()
    try {
        val touchedTables = LinkedHashSet<String>()
        for (srcId in sourceIds) {
            // Skipping the target keeps it from adding its own sum and then deleting itself.
            if (srcId == targetOrderId) continue
            db.rawQuery("SELECT table_name FROM orders WHERE id = ?", arrayOf(srcId)).use { c ->
                if (c.moveToFirst()) {
                    val t = c.getString(0)
                    // Table names are read before the source row is deleted. Null or blank names
                    // are ignored, and duplicates collapse in the set.
                    if (!t.isNullOrBlank()) touchedTables += t
                }
            }
            // Move line items and add this order's total to the target ticket.
            wdb.execSQL("UPDATE orders SET total = total + (SELECT COALESCE(SUM(price*qty),0) FROM order_items WHERE order_id = ?) WHERE id = ?", arrayOf(srcId, targetOrderId))
            wdb.execSQL("UPDATE order_items SET order_id = ? WHERE order_id = ?", arrayOf(targetOrderId, srcId))
            wdb.delete("orders", "id = ?", arrayOf(srcId))
        }
        // Free any tables whose last open ticket was just merged away.
        for (table in touchedTables) {
            val remaining = db.rawQuery("SELECT COUNT(*) FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0", arrayOf(table)).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            if (remaining == 0) setTableStatusLocked(table, "free")
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
