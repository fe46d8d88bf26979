/*
 * Lists every coupon sorted by code, read on the IO dispatcher.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getCoupons(): List<Coupon> = withContext(Dispatchers.IO) {
    buildList {
        val c = db.rawQuery("SELECT code, discount_type, value, active FROM coupons ORDER BY code", null)
        // A null discount type defaults to percent, and a coupon is active only when the stored
        // value equals 1.
        while (c.moveToNext()) add(Coupon(c.getString(0), c.getString(1) ?: "percent", c.getDouble(2), c.getInt(3) == 1))
        c.close()
    }
}
