/*
 * Creates or replaces a user keyed by the trimmed username, storing only Security.hash of the PIN.
 * A blank display name falls back to the username.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.upsertUser(username: String, pin: String, role: Role, displayName: String): Boolean {
    val uname = username.trim()
    if (uname.isBlank()) return false
    val cv = ContentValues().apply {
        put("username", uname)
        put("pin_hash", Security.hash(pin))
        put("role", role.name)
        put("display_name", displayName.ifBlank { uname })
    }
    // Gives true only when the returned row id is positive; a failed write returns -1 and so gives
    // false.
    return db.insertWithOnConflict("users", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) > 0
}
