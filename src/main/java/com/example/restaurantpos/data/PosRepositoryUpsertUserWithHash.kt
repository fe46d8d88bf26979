/*
 * Stores a user whose PIN hash is supplied directly, writing the same row as upsertUser without
 * hashing and replacing any user that conflicts.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/**
 * Stores a user whose PIN is already given as a hash.
 */
internal suspend fun PosRepository.upsertUserWithHash(username: String, pinHash: String, role: Role, displayName: String): Boolean {
    val uname = username.trim()
    val hash = pinHash.trim()
    // Reject blank or oversized hashes, and anything that is neither a
    // PBKDF2 string nor a 64-character legacy digest.
    if (uname.isBlank() || hash.isBlank() || hash.length > 512) return false
    // For example, a 64-character hash passes without the prefix, a 63-character one returns
    // false, and a pbkdf2: string of any length up to 512 passes.
    if (!hash.startsWith("pbkdf2:") && hash.length != 64) return false
    val cv = ContentValues().apply {
        put("username", uname)
        put("pin_hash", hash)
        put("role", role.name)
        // A blank display name falls back to the trimmed username.
        put("display_name", displayName.ifBlank { uname })
    }
    return db.insertWithOnConflict("users", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) > 0
}
