/*
 * Builds local-day bounds with Calendar and reads every order id created in that range. It parses
 * those ids in one pass, choosing the rule by whether the sanitized tablet number is empty.
 */
package com.example.restaurantpos.data

import java.util.Calendar

/**
 * 当日の次の注文 serial を返す。
 *
 * **端末番号があるとき**: `ORD-<端末番号>-<数字>` の行だけを見て、その最大値 + 1。
 *
 * **端末番号が空欄**: 端末サフィックスなしの `ORD-<数字>` 行の件数 + 1。
 */
internal suspend fun PosRepository.nextOrderSeq(tabletNo: String): Int {
    val dev = sanitizeMachineNo(tabletNo)
    val cal = Calendar.getInstance()
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    val dayStart = cal.timeInMillis
    val cal2 = cal.clone() as Calendar
    // Adding one calendar day, rather than a fixed 24 hours, puts the end at the next local
    // midnight even on daylight-saving days.
    cal2.add(Calendar.DAY_OF_YEAR, 1)
    val dayEnd = cal2.timeInMillis
    val c = db.rawQuery(
        "SELECT id FROM orders WHERE created_at>=? AND created_at<?",
        arrayOf(dayStart.toString(), dayEnd.toString()),
    )
    var max = 0
    var legacyCount = 0
    while (c.moveToNext()) {
        val id = c.getString(0) ?: continue
        if (dev.isNotEmpty()) {
            val prefix = "ORD-$dev-"
            if (id.startsWith(prefix)) {
                // Example: with the prefix ORD-3-, the id ORD-3-12 yields 12; a suffix that is not
                // numeric is skipped.
                val n = id.substring(prefix.length).toIntOrNull() ?: continue
                if (n > max) max = n
            }
        } else {
            if (!id.startsWith("ORD-")) continue
            val rest = id.substring(4)
            // ORD-3-12 leaves 3-12 here, which fails the digit check, so ids with a device segment
            // are not counted.
            if (rest.all { it.isDigit() }) legacyCount++
        }
    }
    c.close()
    return if (dev.isNotEmpty()) max + 1 else legacyCount + 1
}
