/*
 * Click handler that stores its order as the selected order, replacing any earlier selection in
 * the shared state.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Order

private class SelectOrderFirstAction(
    private val order: Order,
    private val selectedOrder: MutableState<Order?>,
) : () -> Unit {
    override fun invoke() {
        selectedOrder.value = order
    }
}
