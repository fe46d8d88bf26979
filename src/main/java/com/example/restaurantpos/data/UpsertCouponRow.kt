/*
 * Inserts a coupon under its normalized code, replacing any row it conflicts with. It returns the
 * insert's row id.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 插入或覆盖一行 coupons 数据。
 * code 走 trim+大写做唯一键。
 */
suspend fun PosRepository.upsertCoupon(coupon: Coupon): Long = withContext(Dispatchers.IO) {
    val values = ContentValues().apply {
        // Trimming and uppercasing make " save10 " and "SAVE10" land on the same row.
        put("code", coupon.code.trim().uppercase())
        put("discount_type", coupon.discountType)
        put("value", coupon.value)
        put("active", if (coupon.active) 1 else 0)
    }
    // CONFLICT_REPLACE removes the conflicting row before inserting, and the call returns -1 on
    // error.
    wdb.insertWithOnConflict(
        "coupons", null, values,
        SQLiteDatabase.CONFLICT_REPLACE,
    )
}
