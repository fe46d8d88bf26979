/*
 * Creates a staff account only after the trimmed username is non-blank and neither the username
 * nor the PIN is already in use, storing a hash of the PIN rather than the PIN itself.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** Create a new staff account. Returns false if the username is blank or the username or PIN is taken. */
internal class PosRepositoryAddUser(
    private val username: String,
    private val repository: PosRepository,
    private val pin: String,
    private val role: Role,
    private val displayName: String,
) {
    suspend operator fun invoke(): Boolean {
        val name = username.trim()
        // The trimmed name is both checked and stored, so " ann " is saved as "ann" and a name of
        // only spaces is rejected.
        if (name.isBlank()) return false
        return if (repository.usernameTaken(name)) false else {
            if (repository.pinTaken(pin)) false else {
                val v = ContentValues().apply {
                    put("username", name)
                    put("pin_hash", Security.hash(pin))
                    put("role", role.name)
                    // A blank display name falls back to the trimmed username.
                    put("display_name", displayName.ifBlank { name })
                }
                repository.db.insertWithOnConflict(
                    "users", null, v, SQLiteDatabase.CONFLICT_IGNORE,
                )
                true
            }
        }
    }
}
