/*
 * Returns true when the PIN matches the stored hash of any owner or manager account. It scans
 * every user row and checks the role before verifying the PIN.
 */
package com.example.restaurantpos.data

internal class PosRepositoryAuthenticateSupervisor(
    private val repository: PosRepository,
    private val pin: String,
) {
    suspend operator fun invoke(): Boolean {
        val cursor = repository.db.rawQuery(
            "SELECT username, pin_hash, role FROM users",
            null,
        )
        var ok = false
        while (cursor.moveToNext()) {
            val role = Role.fromName(cursor.getString(2))
            if ((role == Role.OWNER || role == Role.MANAGER) &&
                Security.verify(pin, cursor.getString(1))
            ) {
                ok = true
                // The scan stops at the first match; if no row matches, false is returned.
                break
            }
        }
        cursor.close()
        return ok
    }
}
