/*
 * Deletes a user unless the name is owner or the account is the only one with the OWNER role,
 * counting owners and reading the target's role before deleting.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes a user account by username. Returns true if a row was removed.
 *
 *  Safety rules:
 *    - The reserved 'owner' login can never be deleted.
 *    - The last remaining OWNER-role account can never be deleted.
 */
suspend fun PosRepository.deleteUser(username: String): Boolean = withContext(Dispatchers.IO) {
    if (username == "owner") return@withContext false
    val ownerCount = db.rawQuery(
        "SELECT COUNT(*) FROM users WHERE role = ?", arrayOf("OWNER")
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    val role = db.rawQuery(
        "SELECT role FROM users WHERE username = ?", arrayOf(username)
    ).use { c -> if (c.moveToFirst()) c.getString(0) else "" }
    // An unknown user reads as role "" and passes this check, and the delete then matches nothing
    // and returns false.
    if (role == "OWNER" && ownerCount <= 1) return@withContext false
    val n = db.delete("users", "username = ?", arrayOf(username))
    n > 0
}
