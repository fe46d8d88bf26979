/*
 * Renames a category and moves its menu items to the new name in one transaction. A blank or
 * unchanged name writes nothing and still returns true.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/** Rename and re-point items in one transaction. Returns false if the target name already exists. */
suspend fun PosRepository.renameCategory(old: String, new: String): Boolean {
    val n = new.trim()
    if (n.isBlank() || n == old) return true
    // The lookup uses the trimmed name, so " Soups " collides with an existing Soups.
    db.rawQuery("SELECT name FROM categories WHERE name = ?", arrayOf(n)).use {
        if (it.moveToFirst()) return false  // name already taken
    }
    db.beginTransaction()
    try {
        db.execSQL("UPDATE menu_items SET category = ? WHERE category = ?", arrayOf(n, old))
        db.update("categories", ContentValues().apply { put("name", n) }, "name = ?", arrayOf(old))
        db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    return true
}
