/*
 * Looks up one user by exact username, returning null when no row matches.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.getUser(username: String): User? {
    val c = db.rawQuery(
        "SELECT username, pin_hash, role, display_name FROM users WHERE username = ?",
        arrayOf(username)
    )
    val user = if (c.moveToFirst()) {
        val roleName = c.getString(2)
        // A null display name falls back to the username.
        User(
            username = c.getString(0),
            pinHash = c.getString(1),
            role = Role.fromName(roleName),
            displayName = c.getString(3) ?: c.getString(0)
        )
    } else null
    c.close()
    return user
}
