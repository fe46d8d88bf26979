/*
 * Sets the kitchen_done flag on every line of one order in a single update on the IO dispatcher,
 * and returns how many rows changed.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 标记整单所有行厨房出餐完成 */
suspend fun PosRepository.setTicketAllLinesDone(orderId: String, done: Boolean): Int = withContext(Dispatchers.IO) {
    val values = ContentValues().apply {
        put("kitchen_done", if (done) 1 else 0)
    }
    // The result is 0 when no line has this orderId.
    wdb.update("order_items", values, "order_id = ?", arrayOf(orderId))
}
