/*
 * Looks up one online order by its no column and returns null when no row matches.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getOnlineOrder(no: String): PosRepository.OnlineRow? = withContext(Dispatchers.IO) {
    // use closes the cursor even if rowOf throws.
    db.rawQuery("SELECT $ONLINE_COLS FROM online_orders WHERE no = ?", arrayOf(no))
        .use { c -> if (c.moveToFirst()) rowOf(c) else null }
}
