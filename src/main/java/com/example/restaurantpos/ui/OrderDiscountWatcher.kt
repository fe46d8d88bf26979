/*
 * Pushes every emitted order discount percentage into the cart, overwriting its previous value.
 */
package com.example.restaurantpos.ui

internal suspend fun PosViewModel.watchOrderDiscountPct() {
    _orderDiscountPct.collect { cart.orderDiscountPct = it }
}
