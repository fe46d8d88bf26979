/*
 * Reports whether any user row exists, treating an absent count row as zero.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.hasUsers(): Boolean {
    val c = db.rawQuery("SELECT COUNT(*) FROM users", null)
    val count = if (c.moveToFirst()) c.getInt(0) else 0
    c.close()
    return count > 0
}
