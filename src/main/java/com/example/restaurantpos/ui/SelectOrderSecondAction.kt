/*
 * Works the same as the first selector: invoking it writes its captured order into the shared
 * selection state.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Order

private class SelectOrderSecondAction(
    private val order: Order,
    private val selectedOrder: MutableState<Order?>,
) : () -> Unit {
    override fun invoke() {
        selectedOrder.value = order
    }
}
