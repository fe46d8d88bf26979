/*
 * Shows the kitchen display. Each change of vm.ticketsVersion reloads the tickets, and the all-day
 * report is derived from them. The chip row and the ticket list both draw from the same ticket
 * list, and a chip's selection narrows the tickets shown. The print menu sends the all-day summary
 * either to the main printer or to one enabled kitchen station, each with its own paper width and
 * printer language. Ticket cards get the view model, context and scope, so the card actions run
 * through them.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.example.restaurantpos.data.KitchenTicket
import com.example.restaurantpos.data.computeAllDayKitchenReport
import kotlinx.coroutines.launch

/**
 * The kitchen display: the all-day chips of every pending portion (a chip filters the tickets to
 * those holding that item and course) above the kitchen tickets as cards.
 */
@Composable
fun KitchenScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The version is the only trigger for reloading, so tickets change on screen only after
    // something bumps it.
    val version by vm.ticketsVersion.collectAsState()
    // A new version restarts the loader, and the list is empty until the first load returns.
    val tickets by produceState(emptyList<KitchenTicket>(), version) { value = vm.loadKitchenTickets() }
    // Recomputed only when a new ticket list arrives, not on each recomposition.
    val report = remember(tickets) { computeAllDayKitchenReport(tickets) }
    // Holds the item name and course of the selected chip. Null means no filter.
    val selectedItem = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // Keeps only tickets with a matching line the kitchen has not yet done. For example, with
    // ("Soup", 1) selected, a ticket whose only course-1 soup is done is hidden.
    val shown = selectedItem.value?.let { (name, course) ->
        tickets.filter { t -> t.items.any { it.itemName == name && it.course == course && !it.kitchenDone } }
    } ?: tickets
    var printMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(PosSpace.lg), verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Pending Items Summary"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The All-Day chit goes to the main printer or to one kitchen station.
            OutlinedButton(onClick = { printMenu = true }, enabled = report.allItems.isNotEmpty()) { Text(tr("Print All-Day Chit")) }
            val s = vm.settings.value
            // The main printer is listed first, followed by each enabled station in settings
            // order.
            val targets = listOf(AllDayPrintTarget(tr("Printer"), s.selectedPrinter, s.paperWidthMm, s.printerLanguage)) +
                s.kitchenStations.filter { it.enabled }.map { AllDayPrintTarget(it.name, it.printerKey, it.paperWidthMm, it.printerLanguage) }
            DropdownMenu(expanded = printMenu, onDismissRequest = { printMenu = false }) {
                targets.forEach { t ->
                    DropdownMenuItem(text = { Text(t.label) }, onClick = {
                        printMenu = false
                        val printer = parsePrinterKey(t.printerKey)
                        if (printer == null) noPrinterToast(context) else scope.launch {
                            // Each target's own printer language picks the dialect. Its width is
                            // passed to the summary builder.
                            val dialect = dialectFor(t.dialectId)
                            sendAllDaySummary(context, printer, buildAllDaySummaryEscPosBytes(report, s, t.widthMm, dialect), dialect)
                        }
                    })
                }
            }
        }
        if (report.allItems.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                val chips = report.allItems
                // Chips are keyed by item name and course joined with "#", so the same item in two
                // courses gets two chips.
                items(chips.size, KitchenItemsKeyOf<com.example.restaurantpos.data.AllDayItemSummary>({ "${it.itemName}#${it.course}" }, chips)::invoke, KitchenItemsNoKey) {
                    KitchenItemContent(chips, selectedItem)(this, it)
                }
            }
        }
        // Shown above the empty list, both when there are no tickets and when the filter matches
        // none.
        if (shown.isEmpty()) Text(tr("No open tickets."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            // Ticket cards are keyed by order id.
            items(shown.size, KitchenSecondItemsKeyOf<KitchenTicket>({ it.order.id }, shown)::invoke, KitchenSecondItemsNoKey) {
                KitchenTicketItemContent(shown, vm, context, scope)(this, it)
            }
        }
    }
}
