/*
 * View-model calls the Tickets screen makes that PosViewModel does not declare: voiding a stored
 * ticket once authorizeManager has passed (the PIN is not asked again), and the Reserve / Cancel
 * actions of a ticket row.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.VoidReasons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Voids the stored order [recordId]; a refund split marks it as a paid order being voided. */
suspend fun PosViewModel.voidStoredTicket(recordId: String, reason: String, refundSplit: Double? = null): Boolean =
    repo.voidOrderWithStock(recordId, currentUser.value?.username ?: "", paid = refundSplit != null, reason = reason) != 0

fun PosViewModel.setTableStatus(name: String, status: String) {
    viewModelScope.launch { repo.setTableStatus(name, status) }
}

/** Cancels an open ticket: voided as the customer's change of mind, no PIN asked. */
fun PosViewModel.cancelOrder(order: Order, scope: CoroutineScope, context: Context) {
    scope.launch { voidStoredTicket(order.id, VoidReasons.CUSTOMER_CHANGED_MIND) }
}
