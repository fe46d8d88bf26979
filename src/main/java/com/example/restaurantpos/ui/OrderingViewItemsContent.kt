/*
 * Lazy-list item content that looks up the item at the given index and draws it with
 * CustomerItemRow.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.restaurantpos.data.CustomerDisplayItem

class OrderingViewItemsContent(
    private val items: List<CustomerDisplayItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CustomerItemRow(item)
    }
}
