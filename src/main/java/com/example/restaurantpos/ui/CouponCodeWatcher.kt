/*
 * Collects coupon code emissions with a collector that resyncs the customer display.
 */
package com.example.restaurantpos.ui

internal suspend fun PosViewModel.watchCouponCode() {
    _couponCode.collect(CouponCodeCollector(this))
}
