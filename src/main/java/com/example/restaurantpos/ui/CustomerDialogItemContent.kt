/*
 * Renders the customer at index in items as a full-width outlined button labelled by
 * CustomerButtonLabel; tapping it passes that customer to onPick.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.restaurantpos.data.Customer

internal class CustomerDialogItemContent(
    private val items: List<Customer>,
    private val onPick: (Customer) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val customer = items[index]
        // The click lambda is remembered on onPick and customer, so recompositions reuse it until
        // either of them changes.
        OutlinedButton(
            onClick = remember(onPick, customer) { { onPick(customer) } },
            modifier = Modifier.fillMaxWidth(),
            shape = PosRadius.buttonShape,
        ) {
            CustomerButtonLabel(customer)
        }
    }
}

@Composable
internal fun RowScope.CustomerButtonLabel(c: Customer) {
    Text(listOf(c.name, c.phone).filter { it.isNotBlank() }.joinToString(" · "), Modifier.weight(1f))
    CustomerPointsLabel(c)
}
