/*
 * Reads at most limit online orders, maps each row through rowOf, and keeps created_at descending
 * order.
 */
package com.example.restaurantpos.data

/** Most recent online orders, newest first. */
suspend fun PosRepository.recentOnlineOrders(limit: Int): List<PosRepository.OnlineRow> {
    val rows = mutableListOf<PosRepository.OnlineRow>()
    db.rawQuery(
        "SELECT $ONLINE_COLS FROM online_orders ORDER BY created_at DESC LIMIT ?",
        arrayOf(limit.toString()),
    ).use { c -> while (c.moveToNext()) rows += rowOf(c) }
    return rows
}
