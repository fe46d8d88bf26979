/*
 * Scans every online order whose created_at falls in the inclusive window from fromMillis to
 * toMillis and folds the rows into one OnlineStats tally. use closes the cursor after the loop,
 * and an empty window yields all zero counts and sums.
 */
package com.example.restaurantpos.data

/** Date-range counts/revenue for online orders (by created_at). */
suspend fun PosRepository.onlineStats(fromMillis: Long, toMillis: Long): PosRepository.OnlineStats =
    db.rawQuery(
        "SELECT status, pickup, total, cash_collected, needs_review FROM online_orders " +
            "WHERE created_at BETWEEN ? AND ?",
        arrayOf(fromMillis.toString(), toMillis.toString()),
    ).use { c ->
        var total = 0; var printed = 0; var done = 0; var failed = 0
        var pickup = 0; var delivery = 0; var revenue = 0.0; var online = 0.0; var cash = 0.0; var review = 0
        while (c.moveToNext()) {
            val status = c.getString(0)
            val isPickup = c.getInt(1) == 1
            val tot = money(c, 2)
            total++
            if (isPickup) pickup++ else delivery++
            if (status == "printed" || status == "done") { printed++; revenue += tot; online += tot; cash += money(c, 3) }
            if (status == "done") done++
            if (status == "failed") failed++
            if (c.getInt(4) == 1) review++
        }
        PosRepository.OnlineStats(total, printed, done, failed, delivery, pickup,
            money2(revenue), money2(online), money2(cash), review)
    }
