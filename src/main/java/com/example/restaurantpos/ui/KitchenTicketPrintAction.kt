/*
 * Works as a no-argument function, so it can be passed wherever a click handler is expected. Each
 * call starts one coroutine in the given scope. That coroutine waits for the view model's print
 * result and then reports it.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import com.example.restaurantpos.data.KitchenTicket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reprint click for a kitchen ticket: sends the ticket's order and items to the
 * kitchen printers, then toasts the stations that printed and those that failed.
 */
internal class KitchenTicketPrintAction(
    private val ticket: KitchenTicket,
    private val scope: CoroutineScope,
    private val model: PosViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Order and items are read when the click happens, before the coroutine starts.
        val order  = ticket.order
        val items  = ticket.items
        scope.launch {
            val result = model.printKitchenTicket(context, order, items)
            if (result.printedStations.isNotEmpty())
                Toast.makeText(
                    context,
                    T.tr("Printed to: ") + result.printedStations.joinToString(", "),
                    Toast.LENGTH_SHORT
                ).show()
            // This is checked apart from the printed list, so a partial print shows both toasts,
            // with the failure one kept on screen longer.
            if (result.failedStations.isNotEmpty())
                Toast.makeText(
                    context,
                    T.tr("Failed to print to: ") + result.failedStations.joinToString(", "),
                    Toast.LENGTH_LONG
                ).show()
        }
    }
}
