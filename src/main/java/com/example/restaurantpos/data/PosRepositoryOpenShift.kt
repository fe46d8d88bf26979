/*
 * Inserts one open drawer shift row and returns a DrawerShift built from the same values, so the
 * caller gets the new row id without reading it back.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/** Open a drawer shift with the starting cash. */
suspend fun PosRepository.openShift(openedBy: String, startingCash: Double, notes: String): DrawerShift {
    val now = System.currentTimeMillis()
    val id = wdb.insert("drawer_shifts", null, ContentValues().apply {
        put("opened_at", now); put("closed_at", 0L); put("opened_by", openedBy); put("closed_by", "")
        put("starting_cash", Money.toCents(startingCash)); put("actual_cash", 0L); put("expected_cash", 0L)
        put("notes", notes); put("status", "open")
    })
    return DrawerShift(id, now, 0, openedBy, "", startingCash, 0.0, 0.0, notes, "open")
}
