/*
 * Finds the open drawer shift on the IO dispatcher and returns null when none exists. If several
 * rows are open, it returns the one with the highest id.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getCurrentShift(): DrawerShift? = withContext(Dispatchers.IO) {
    val c = db.rawQuery(
        "SELECT id, opened_at, closed_at, opened_by, closed_by, starting_cash, actual_cash, expected_cash, notes, status FROM drawer_shifts WHERE status = 'open' ORDER BY id DESC LIMIT 1",
        null
    )
    // moveToFirst is false for an empty result, which yields null instead of a shift.
    val s = if (c.moveToFirst()) {
        DrawerShift(
            id = c.getLong(0),
            openedAt = c.getLong(1),
            closedAt = c.getLong(2),
            openedBy = c.getString(3) ?: "",
            closedBy = c.getString(4) ?: "",
            startingCash = money(c, 5),
            actualCash = money(c, 6),
            expectedCash = money(c, 7),
            notes = c.getString(8) ?: "",
            status = c.getString(9) ?: "open"
        )
    } else null
    c.close()
    s
}
