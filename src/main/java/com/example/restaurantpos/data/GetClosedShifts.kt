/*
 * Loads the most recently closed drawer shifts, newest closing time first, capped at limit rows,
 * and maps each row into a DrawerShift on the IO dispatcher.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getClosedShifts(limit: Int): List<DrawerShift> = withContext(Dispatchers.IO) {
    buildList {
        // rawQuery accepts only string selection arguments, so the limit is bound as its decimal
        // text.
        val c = db.rawQuery(
            "SELECT id, opened_at, closed_at, opened_by, closed_by, starting_cash, actual_cash, expected_cash, notes, status FROM drawer_shifts WHERE status = 'closed' ORDER BY closed_at DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        while (c.moveToNext()) {
            // Null text columns become empty strings, and a null status falls back to closed,
            // which matches the WHERE filter.
            add(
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
                    status = c.getString(9) ?: "closed"
                )
            )
        }
        c.close()
    }
}
