/*
 * Adds missing category names with increasing ord values after the current maximum, inside one
 * transaction, and returns the names it added in input order.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ensures every name is present in the `categories` table, creating any that
 * are missing. Existing names are left untouched (their position/order is
 * preserved). Returns the names that were newly created.
 */
suspend fun PosRepository.ensureCategories(names: List<String>): List<String> = withContext(Dispatchers.IO) {
    // [" Soup", "Soup", ""] becomes ["Soup"], because blank and repeated names are dropped before
    // any query.
    val wanted = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (wanted.isEmpty()) return@withContext emptyList()
    val created = mutableListOf<String>()
    db.beginTransaction()
    try {
        val existing = mutableSetOf<String>()
        db.rawQuery("SELECT name FROM categories", null).use { c ->
            while (c.moveToNext()) existing.add(c.getString(0))
        }
        // An empty table gives MAX null and COALESCE -1, so the first new name gets ord 0; with a
        // maximum of 4 it gets 5.
        var nextOrder = db.rawQuery("SELECT COALESCE(MAX(ord), -1) FROM categories", null)
            .use { c -> if (c.moveToFirst()) c.getInt(0) + 1 else 0 }
        for (n in wanted) {
            if (n in existing) continue
            db.insertWithOnConflict("categories", null, ContentValues().apply {
                put("name", n); put("ord", nextOrder)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            existing.add(n); created.add(n); nextOrder++
        }
        db.setTransactionSuccessful()
        created
    } finally { db.endTransaction() }
}
