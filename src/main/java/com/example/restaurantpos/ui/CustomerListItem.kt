/*
 * Renders one row of a lazy customer list. invoke looks up the customer at the given index and
 * wraps its card content in a full-width, square-cornered Card. It passes the shared editing and
 * pending-delete states down, so the row's content can set them.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.restaurantpos.data.Customer

class CustomerListItem(
    private val items: List<Customer>,
    private val editing: MutableState<Customer?>,
    private val pendingDelete: MutableState<Customer?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val c = items[index]
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(0.dp),
        ) {
            CustomerCardContent(c, editing, pendingDelete)
        }
    }
}
