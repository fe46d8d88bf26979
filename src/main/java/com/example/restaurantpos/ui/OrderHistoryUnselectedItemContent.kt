/*
 * Renders each order row with selected fixed to false, while a tap still writes that order into
 * the shared selection state.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.restaurantpos.data.Order

// Row content for a list whose cards are never shown as selected.
internal class OrderHistoryUnselectedItemContent(
    private val items: List<Order>,
    private val vm: PosViewModel,
    private val selectedOrder: MutableState<Order?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // The selection state is never read here, so a change of selection does not recompose
        // these rows; remember(order) keeps the click lambda until the order changes.
        OrderHistoryListCard(
            order = order,
            selected = false,
            timeStr = vm.formatTime(order.createdAt),
            onClick = remember(order) { { selectedOrder.value = order } }
        )
    }
}
