/*
 * Renders one lazy-list row per order by index. It decides selection by comparing order ids, so a
 * different Order instance with the same id still counts as selected.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.restaurantpos.data.Order

// Row content for the order list; the card is highlighted when it is the selected order.
internal class OrderHistoryListItemContent(
    private val items: List<Order>,
    private val vm: PosViewModel,
    private val selectedOrder: MutableState<Order?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val order = items[index]
        // Reading the state inside composition makes every row recompose when the selection
        // changes.
        val selected = selectedOrder.value
        // remember(order) reuses one click lambda until the row's order changes, and a tap stores
        // that order as the selection.
        OrderHistoryListCard(
            order = order,
            selected = selected?.id == order.id,
            timeStr = vm.formatTime(order.createdAt),
            onClick = remember(order) { { selectedOrder.value = order } }
        )
    }
}
