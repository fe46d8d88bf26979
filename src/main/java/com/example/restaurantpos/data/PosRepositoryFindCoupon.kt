/*
 * Fetches one coupon by trimmed code, keeping only active rows in SQL.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Looks up an active coupon by code. Returns null if the code is unknown
 *  or the coupon has been deactivated. */
suspend fun PosRepository.findCoupon(code: String): Coupon? = withContext(Dispatchers.IO) {
    db.rawQuery(
        "SELECT code, discount_type, value, active FROM coupons WHERE code = ? AND active = 1",
        arrayOf(code.trim())
    ).use { c ->
        if (c.moveToFirst()) Coupon(c.getString(0), c.getString(1) ?: "percent", c.getDouble(2), c.getInt(3) == 1)
        else null
    }
}
