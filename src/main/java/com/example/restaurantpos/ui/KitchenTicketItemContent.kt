/*
 * Draws one kitchen ticket of a lazy list as a KitchenTicketCard and sends each card action to the
 * PosViewModel, with bill printing launched on the supplied coroutine scope.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.restaurantpos.data.KitchenTicket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KitchenTicketItemContent(
    private val items: List<KitchenTicket>,
    private val vm: PosViewModel,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val ticket = items[index]
        parsePrinterKey(vm.settings.value.selectedPrinter)

        KitchenTicketCard(
            ticket = ticket,
            onStart = remember(vm) { vm::startKitchenTicket },
            onReady = remember(vm) { vm::markKitchenTicketReady },
            onCancel = remember(vm) { vm::cancelKitchenTicket },
            onDelete = remember(vm) { vm::deleteKitchenTicket },
            onPrintKitchen = remember(vm, context) {
                { kitchenTicket, printer -> vm.printKitchenTicket(context, kitchenTicket, printer) }
            },
            onPrintBill = remember(ticket, coroutineScope, vm, context) {
                { coroutineScope.launch { vm.printBill(context, ticket) } }
            },
            onLineDone = remember(vm) { vm::setKitchenLineDone },
            onFireLine = remember(vm) { vm::fireKitchenLine },
            onFireCourse = remember(vm, context) { { id, course -> vm.fireCourse(id, course, context) } },
        )
    }
}
