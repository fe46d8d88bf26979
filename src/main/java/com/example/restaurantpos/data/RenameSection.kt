/*
 * Renames a section by rewriting the section column of its tables, then the sections row itself.
 * Both updates run inside one transaction, so either both apply or neither does.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/** Rename a section, cascading the change to every table that belongs to it.
 *  Returns false (and does nothing) if [new] is already taken by another section;
 *  a blank name or renaming a section to its own name is a no-op returning true. */
suspend fun PosRepository.renameSection(old: String, new: String): Boolean {
        val nn = new.trim()
        if (nn.isBlank() || nn == old) return true
        // The uniqueness check uses the trimmed name and runs before the transaction opens; any
        // match returns false with nothing written.
        db.rawQuery("SELECT name FROM sections WHERE name = ?", arrayOf(nn)).use { if (it.moveToFirst()) return false }
        db.beginTransaction()
        try {
            db.execSQL("UPDATE tables SET section = ? WHERE section = ?", arrayOf(nn, old))
            db.update("sections", ContentValues().apply { put("name", nn) }, "name = ?", arrayOf(old))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }
