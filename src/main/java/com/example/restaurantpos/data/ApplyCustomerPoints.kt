/*
 * Overwrites one customer's points, found by normalized phone number.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 直接写入顾客积分（不低于 0）。
 * 不挂到订单上，只是数据层覆盖一个数值；手机号归一化后为空则不处理。
 */
suspend fun PosRepository.updateCustomerPoints(phoneRaw: String, points: Int) =
    withContext(Dispatchers.IO) {
        val p = normalizePhone(phoneRaw)
        // A phone that normalizes to blank returns without touching the database.
        if (p.isBlank()) return@withContext
        val values = ContentValues().apply {
            // Negative points are clamped, so -5 is stored as 0.
            put("points", points.coerceAtLeast(0))
        }
        wdb.update("customers", values, "phone = ?", arrayOf(p))
    }
