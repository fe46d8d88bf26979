/*
 * Sums item quantities over all order lines whose order was created within a time range, skipping
 * refunded and voided orders. It returns 0 when nothing matches.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 指定时间区间内商品销量合计（不过滤分类与品名，排除退款与作废单） */
suspend fun PosRepository.totalItemsSoldBetween(startMillis: Long, endMillis: Long): Int = withContext(Dispatchers.IO) {
    var total = 0
    val sql = """
        SELECT COALESCE(SUM(oi.qty),0) FROM order_items oi
        JOIN orders o ON oi.order_id = o.id
        WHERE o.created_at BETWEEN ? AND ?
          AND o.refunded = 0 AND o.voided = 0
    """.trimIndent()
    // BETWEEN includes both bounds, so an order created exactly at endMillis is counted.
    db.rawQuery(sql, arrayOf(startMillis.toString(), endMillis.toString())).use { c ->
        if (c.moveToFirst()) total = c.getInt(0)
    }
    total
}
