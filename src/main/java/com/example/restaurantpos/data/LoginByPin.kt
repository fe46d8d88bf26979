/*
 * Scans every user row and returns the first user whose stored hash verifies the PIN, or null when
 * none match.
 */
package com.example.restaurantpos.data

internal suspend fun PosRepository.loginByPin(pin: String): User? {
    var u: User? = null
    val c = db.rawQuery("SELECT username, pin_hash, role, display_name FROM users", null)
    while (c.moveToNext()) {
        val hash = c.getString(1)
        if (Security.verify(pin, hash)) {
            // The display name falls back to the username when the column is null.
            u = User(c.getString(0), hash, Role.fromName(c.getString(2)), c.getString(3) ?: c.getString(0))
            break
        }
    }
    c.close()
    return u
}
