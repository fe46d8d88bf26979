/*
 * Inserts a table into the named section, always starting with status free, and returns the new
 * row id.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal class PosRepositoryAddTable(
    private val repository: PosRepository,
    private val name: String,
    private val seats: Int,
    private val section: String,
) {
    suspend operator fun invoke(): Long {
        val values = ContentValues()
        values.put("name", name)
        values.put("seats", seats)
        values.put("status", "free")
        values.put("section", section)
        // insert returns -1 instead of throwing when the row cannot be written.
        return repository.db.insert("tables", null, values)
    }
}
