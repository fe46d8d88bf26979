package com.example.restaurantpos.data

/** [PosRepository.deleteCoupon] implementation. */
internal suspend fun PosRepository.deleteCouponBlock(code: String): Int =
    wdb.delete("coupons", "code = ?", arrayOf(code))
