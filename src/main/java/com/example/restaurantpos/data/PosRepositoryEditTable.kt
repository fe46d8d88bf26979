/*
 * Rewrites one tables row in place, reading its status first and writing it back with the new
 * name, seats and section.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renames a table and sets its seat count and section, updating the row
 * in place and keeping its current status.
 */
suspend fun PosRepository.editTable(oldName: String, newName: String, seats: Int, section: String) {
    withContext(Dispatchers.IO) {
        // The status read and the update share one transaction, so both work on the same row.
        db.beginTransaction()
        try {
            // Keep whatever status the table already has; "free" if it isn't found.
            val existingStatus = db.rawQuery(
                "SELECT status FROM tables WHERE name = ?", arrayOf(oldName)
            ).use { c -> if (c.moveToFirst()) c.getString(0) else "free" }
            val cv = ContentValues().apply {
                put("name", newName)
                put("seats", seats)
                put("status", existingStatus)
                put("section", section)
            }
            // If no row has oldName, zero rows change and the "free" default is never stored.
            db.update("tables", cv, "name = ?", arrayOf(oldName))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
