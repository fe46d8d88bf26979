/*
 * Loads all users sorted by username, mapping each row the same way getUser does, including the
 * username fallback for a null display name.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.getUsers(): List<User> {
    val result = mutableListOf<User>()
    val c = db.rawQuery("SELECT username, pin_hash, role, display_name FROM users ORDER BY username", null)
    while (c.moveToNext()) {
        val roleName = c.getString(2)
        result.add(
            User(c.getString(0), c.getString(1), Role.fromName(roleName), c.getString(3) ?: c.getString(0))
        )
    }
    c.close()
    return result
}
