/*
 * Pushes every emitted order discount percentage into the cart's order discount, which is the view
 * model's own _orderDiscountPct, so each value stands as emitted.
 */
package com.example.restaurantpos.ui

internal suspend fun PosViewModel.watchOrderDiscountPct() {
    _orderDiscountPct.collect { _orderDiscountPct.value = it }
}
