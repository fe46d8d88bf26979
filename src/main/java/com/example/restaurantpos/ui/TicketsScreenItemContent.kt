/*
 * Draws one ticket card for the order at the given lazy-list index. It works out whether the order
 * is online, its age in minutes, and whether the theme surface is dark, then wraps
 * TicketsScreenCardContent in a bordered full-width surface. The view model, scope, context and
 * mutable states are handed through unchanged, so selections and dialogs the card opens live in
 * state owned by whoever built this object.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.Order
import kotlinx.coroutines.CoroutineScope

class TicketsScreenItemContent(
    private val items: List<Any?>,
    private val now: State<Long>,
    private val vm: PosViewModel,
    private val onRecall: (Order) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val cashDialogOrder: MutableState<Order?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val transferTarget: MutableState<Order?>,
    private val voidPin: MutableState<String>,
    private val voidTarget: MutableState<Order?>
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Every entry in items must be an Order, or this cast throws.
        val order = items[index] as Order
            // Only an exact match on "online" counts as an online ticket.
            val isOnline = order.savedBy == "online"
            // Age of the ticket in whole minutes, never negative
            val mins = ((now.value - order.createdAt) / 60000).coerceAtLeast(0)
            // A surface luminance below 0.5 is treated as a dark theme.
            val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = PosRadius.cardShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, posHairlineColor()),
            ) {
                TicketsScreenCardContent(
                    order = order, isOnline = isOnline,
                    vm = vm, onRecall = onRecall, selected = selected,
                    isDark = isDark, mins = mins,
                    cashDialogOrder = cashDialogOrder, scope = scope, context = context,
                    transferTarget = transferTarget,
                    voidPin = voidPin, voidTarget = voidTarget,
                )
            }

    }
}

/** The card of one ticket: the ticket row with its actions. */
@Composable
internal fun TicketsScreenCardContent(
    order: Order, isOnline: Boolean, vm: PosViewModel, onRecall: (Order) -> Unit, selected: MutableState<Set<String>>,
    isDark: Boolean, mins: Long, cashDialogOrder: MutableState<Order?>, scope: CoroutineScope, context: Context,
    transferTarget: MutableState<Order?>, voidPin: MutableState<String>, voidTarget: MutableState<Order?>,
) = TicketRowContent(order, isOnline, vm, onRecall, selected, isDark, mins, cashDialogOrder, scope, context, transferTarget, voidPin, voidTarget)()
