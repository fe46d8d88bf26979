/*
 * The kitchen display's ticket card and all-day chip, and the kitchen calls the card makes that
 * PosViewModel does not declare. Start fires every held line, Ready bumps every line done, Cancel
 * undoes that, Delete takes an online order off the kitchen queue; bill and kitchen prints go
 * through the printing helpers.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.AllDayItemSummary
import com.example.restaurantpos.data.DiningCourses
import com.example.restaurantpos.data.KitchenModifiers
import com.example.restaurantpos.data.KitchenTicket
import kotlinx.coroutines.launch

/**
 * These helpers act on the whole order by its id, not only on the lines in the ticket.
 */
fun PosViewModel.startKitchenTicket(ticket: KitchenTicket) = fireAllKitchenLines(ticket.order.id)
/**
 * Marking ready and cancelling are the same call: true sets every line done, and false clears it.
 */
fun PosViewModel.markKitchenTicketReady(ticket: KitchenTicket) = setTicketAllLinesDone(ticket.order.id, true)
fun PosViewModel.cancelKitchenTicket(ticket: KitchenTicket) = setTicketAllLinesDone(ticket.order.id, false)
fun PosViewModel.deleteKitchenTicket(ticket: KitchenTicket) {
    // Runs in viewModelScope, so the update still runs if the card leaves the screen. The order id
    // is used as the online order number, and the status set is "void".
    viewModelScope.launch { setOnlineOrderStatus(ticket.order.id, "void") }
}
/**
 * Prints the receipt for the whole order, not for the kitchen lines alone.
 */
suspend fun PosViewModel.printBill(context: Context, ticket: KitchenTicket) = printOrderReceipt(this, ticket.order, context)
/** Stations are chosen by the kitchen routing, so the printer is not needed here. */
fun PosViewModel.printKitchenTicket(context: Context, ticket: KitchenTicket, printer: DiscoveredPrinter?) =
    KitchenTicketPrintAction(ticket, viewModelScope, this, context)()

/** Toggles the all-day filter: a second tap on the selected chip clears it. */
class ChipSelectAction(
    private val isSelected: Boolean,
    private val chip: AllDayItemSummary,
    private val state: MutableState<Pair<String, Int>?>,
) : () -> Unit {
    // Tapping the selected chip clears the filter. Tapping any other chip replaces the selection
    // with that chip's name and course.
    override fun invoke() { state.value = if (isSelected) null else chip.itemName to chip.course }
}

@Composable
fun ChipContent(chip: AllDayItemSummary, isSelected: Boolean) {
    Column(Modifier.padding(horizontal = PosSpace.sm, vertical = PosSpace.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the total quantity with the name. The warning badge appears only when some of
            // the portions carry an allergy.
            Text("${chip.totalQty}× ${chip.itemName}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            if (chip.allergyQty > 0) warningBadgeLabel()
        }
        // For example, a course with two held portions reads like "Main · on hold 2". With none
        // held, only the course label shows.
        val held = if (chip.heldQty > 0) " · ${tr("on hold")} ${chip.heldQty}" else ""
        Text(tr(DiningCourses.courseShortLabel(chip.course)) + held, style = MaterialTheme.typography.labelSmall)
        chip.modifiers.forEach { Text(it, style = MaterialTheme.typography.labelSmall) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KitchenTicketCard(
    ticket: KitchenTicket,
    onStart: (KitchenTicket) -> Unit,
    onReady: (KitchenTicket) -> Unit,
    onCancel: (KitchenTicket) -> Unit,
    onDelete: (KitchenTicket) -> Unit,
    onPrintKitchen: (KitchenTicket, DiscoveredPrinter?) -> Unit,
    onPrintBill: () -> Unit,
    onLineDone: (Long, Boolean) -> Unit,
    onFireLine: (Long) -> Unit,
    onFireCourse: (String, Int) -> Unit,
) {
    val order = ticket.order
    Surface(Modifier.fillMaxWidth(), shape = PosRadius.cardShape, border = BorderStroke(1.dp, posHairlineColor())) {
        Column(Modifier.padding(PosSpace.md), verticalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
            // Shows only the last four characters of the order id.
            Text("${order.table} · #${order.id.takeLast(4)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Progress counts lines, not portions. For example, 2/5 means two of five lines are
            // done.
            Text("${tr(order.orderType)} · ${elapsed(order.createdAt)} · ${ticket.doneCount}/${ticket.items.size}", style = MaterialTheme.typography.bodySmall)
            // Courses are sorted by number, and Fire Course appears only for a course that still
            // has a held line.
            ticket.items.groupBy { it.course }.toSortedMap().forEach { (course, lines) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr(DiningCourses.courseShortLabel(course)), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    if (lines.any { KitchenModifiers.isHold(it.modifiers) }) {
                        OutlinedButton(onClick = { onFireCourse(order.id, course) }) { Text(tr("Fire Course")) }
                    }
                }
                lines.forEach { line ->
                    val held = KitchenModifiers.isHold(line.modifiers)
                    // A tap marks the line done, or not done again.
                    Row(Modifier.fillMaxWidth().clickable { onLineDone(line.lineId, !line.kitchenDone) }, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${line.qty}× ${line.itemName}", style = MaterialTheme.typography.bodyLarge)
                            val mods = KitchenModifiers.cleanForDisplay(line.modifiers)
                            if (mods.isNotBlank()) Text(mods, style = MaterialTheme.typography.bodySmall)
                        }
                        // A line can show both badges. Each held line gets its own fire button.
                        if (line.kitchenDone) doneBadgeLabel()
                        if (held) {
                            heldBadgeLabel()
                            Button(onClick = { onFireLine(line.lineId) }, content = fireItemButtonLabel)
                        }
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                // Fire all appears while any line is held. Bump appears until every line is done,
                // and undo appears once any line is done.
                if (ticket.items.any { KitchenModifiers.isHold(it.modifiers) }) Button(onClick = { onStart(ticket) }, content = fireAllButtonLabel)
                if (!ticket.allDone) Button(onClick = { onReady(ticket) }, content = bumpAllButtonLabel)
                if (ticket.doneCount > 0) OutlinedButton(onClick = { onCancel(ticket) }, content = undoAllButtonLabel)
                // Always offered, and passes no printer, because stations come from the kitchen
                // routing.
                OutlinedButton(onClick = { onPrintKitchen(ticket, null) }, content = printButtonLabel)
                // Delete is offered only for orders saved by "online".
                if (order.savedBy == "online") OutlinedButton(onClick = { onDelete(ticket) }) { Text(tr("Delete")) }
            }
            // The full-width bill print appears only once every line is done.
            if (ticket.allDone) Button(onClick = onPrintBill, modifier = Modifier.fillMaxWidth(), content = ticketCompletePrintButtonLabel)
        }
    }
}
