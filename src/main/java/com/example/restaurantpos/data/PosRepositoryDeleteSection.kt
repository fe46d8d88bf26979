/*
 * Deletes a section by name only when no table row names it, checking the tables count before the
 * delete.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes a section if no tables still reference it. We return false (and
 * touch nothing) if any tables are still assigned.
 * @return true if the section was deleted, false if it had tables or didn't exist.
 */
suspend fun PosRepository.deleteSection(name: String): Boolean = withContext(Dispatchers.IO) {
    val inUse = db.rawQuery(
        "SELECT COUNT(*) FROM tables WHERE section = ?", arrayOf(name)
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    // Two tables in section Patio give inUse 2, so Patio stays and false is returned.
    if (inUse > 0) return@withContext false
    val n = db.delete("sections", "name = ?", arrayOf(name))
    n > 0
}
