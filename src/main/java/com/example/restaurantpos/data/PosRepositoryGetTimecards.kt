/*
 * Reads timecards newest first, optionally filtered by clock-in range and user id. The WHERE parts
 * and their arguments are built side by side, so each ? lines up with its value.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.getTimecards(
    start: Long? = null,
    end: Long? = null,
    userId: String? = null
): List<Timecard> {
    val where = mutableListOf<String>()
    val args = mutableListOf<String>()
    if (start != null) { where.add("clock_in >= ?"); args.add(start.toString()) }
    // Both bounds are inclusive and both test clock_in, so a shift that clocks in before start is
    // excluded even if it ends inside the range.
    if (end != null) { where.add("clock_in <= ?"); args.add(end.toString()) }
    // A blank userId is treated like null and adds no filter.
    if (!userId.isNullOrBlank()) { where.add("user_id = ?"); args.add(userId) }
    val sql = "SELECT id, user_id, user_name, clock_in, clock_out, notes FROM timecards ${if (where.isNotEmpty()) "WHERE " + where.joinToString(" AND ") else ""} ORDER BY clock_in DESC"
    // With no filters the args array is null, matching a query with no placeholders.
    val c = db.rawQuery(sql, args.takeIf { it.isNotEmpty() }?.toTypedArray())
    val list = mutableListOf<Timecard>()
    while (c.moveToNext()) {
        // A NULL clock_out reads as 0 through Cursor.getLong.
        list.add(
            Timecard(
                id = c.getLong(0),
                userId = c.getString(1) ?: "",
                userName = c.getString(2) ?: "",
                clockIn = c.getLong(3),
                clockOut = c.getLong(4),
                notes = c.getString(5) ?: ""
            )
        )
    }
    c.close()
    return list
}
