/*
 * Returns the latest order created_at, or null when no orders exist, because MAX then yields a
 * single NULL row.
 */
package com.example.restaurantpos.data

internal suspend fun PosRepository.maxOrderCreatedAt(): Long? {
    val c = db.rawQuery("SELECT MAX(created_at) FROM orders", null)
    val max = if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
    c.close()
    return max
}
