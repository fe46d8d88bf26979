/*
 * Appends a section after the highest existing ord, so new sections sort last, and inserts it
 * while ignoring constraint conflicts.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

internal class PosRepositoryAddSection(
    private val repository: PosRepository,
    private val name: String,
) {
    suspend operator fun invoke(): Long {
        val cursor = repository.db.rawQuery(
            "SELECT COALESCE(MAX(ord), -1) FROM sections",
            null,
        )
        // COALESCE gives -1 on an empty table, so the first section gets ord 0; with a current
        // maximum of 4 the new one gets 5.
        var maxOrd = if (cursor.moveToFirst()) cursor.getInt(0) else -1
        cursor.close()

        val values = ContentValues()
        values.put("name", name)
        values.put("ord", maxOrd + 1)
        // With CONFLICT_IGNORE, a blocked row yields -1 instead of a new row id.
        return repository.db.insertWithOnConflict(
            "sections",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }
}
