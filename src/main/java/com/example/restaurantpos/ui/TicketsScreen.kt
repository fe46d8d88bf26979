/*
 * Shows the list of open tickets and drives the per-ticket actions: recall, print, merge,
 * transfer, refund and void. The caller passes in the ticket and table lists, and the ticket list
 * is narrowed by a free-text search before it is drawn. The screen never changes tickets itself;
 * every change goes through PosViewModel calls such as mergeTickets, transferTicket,
 * authorizeManager and voidStoredTicket, and their errors come back through vm.orderActionError.
 * All screen state is remembered locally: the selection set, the search query, and three nullable
 * order fields. Each order field opens its dialog when it is set and closes it when it is set back
 * to null.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.OrderTypes
import com.example.restaurantpos.data.RestaurantTable
import com.example.restaurantpos.data.VoidReasons
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared formatter for every money value on this screen: the row totals and the amount in the void
 * confirmation text.
 */
internal val money = UsCurrency

/**
 * Turns a split label of exactly "Check <digits>" (after trimming) into the translated "Check #"
 * pattern, with "#" replaced by the digits. For example, " Check 3 " becomes tr("Check #") with
 * "3" in place of "#". Any other label, such as "Check 3a" or a custom name, is returned
 * unchanged, untrimmed and untranslated.
 */
internal fun localizedSplitGroup(value: String): String {
    val match = Regex("Check (\\d+)").matchEntire(value.trim()) ?: return value
    return tr("Check #").replace("#", match.groupValues[1])
}

/**
 * Formats the time since createdAt as whole hours and leftover minutes. For example, 5,400,000 ms
 * is 90 minutes and 1 hour, so it gives "1h 30m". Anything under an hour shows minutes only, and
 * anything under a minute gives "0m". It reads the wall clock itself, so callers refresh it by
 * recomposing.
 */
internal fun elapsed(createdAt: Long): String {
    val diff = System.currentTimeMillis() - createdAt
    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
    val hours = TimeUnit.MILLISECONDS.toHours(diff)
    return if (hours > 0L) String.format(Locale.US, "%dh %dm", hours, minutes - hours * 60L) else String.format(Locale.US, "%dm", minutes)
}

/**
 * The caller owns the ticket and table lists and decides what recalling or going back does.
 * onOrderHistory is optional; when it is null, the header's Order History button is not drawn.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun TicketsScreen(
    tickets: List<Order>,
    vm: PosViewModel,
    tables: List<RestaurantTable>,
    onRecall: (Order) -> Unit,
    onBack: () -> Unit,
    onOrderHistory: (() -> Unit)? = null,
) {
    // Live tick so each ticket's elapsed timer updates every second.
    val nowState = produceState(System.currentTimeMillis()) {
        // The loop runs until produceState leaves composition, which cancels it. Each new value
        // triggers recomposition, and that refreshes the per-row age through the remember key on
        // now.
        while (true) { value = System.currentTimeMillis(); delay(1000L) }
    }
    val now by nowState
    // Multi-select (long-press to start): a Merge bar appears whenever at least two tickets are selected.
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selectedIds by selectedState
    // The search text is held here and applied to the list on every recomposition. It is not saved
    // across leaving the screen.
    var query by remember { mutableStateOf("") }
    // A blank query keeps the full list. Otherwise the query is trimmed and must appear, ignoring
    // case, in at least one of the listed fields. For example, "555" matches a ticket by phone
    // number, and "dine" matches every Dine In ticket by its order type.
    val filteredTickets = if (query.isBlank()) tickets else tickets.filter { o ->
        val q = query.trim()
        // The match is a plain substring test, so a short query like "1" can match many tickets
        // through their ids or table names at once.
        o.table.contains(q, ignoreCase = true) ||
            o.customerName.contains(q, ignoreCase = true) ||
            o.customerPhone.contains(q, ignoreCase = true) ||
            o.id.contains(q, ignoreCase = true) ||
            o.orderType.contains(q, ignoreCase = true) ||
            o.splitGroup.contains(q, ignoreCase = true)
    }
    // A non-null value opens the transfer picker for that ticket. Dismissing the picker or
    // choosing a table sets it back to null.
    val transferState = remember { mutableStateOf<Order?>(null) }
    var transferOrder by transferState
    // A non-null value opens the void dialog. The Void button in each row also clears voidPin, so
    // a PIN typed for an earlier ticket is never carried over.
    val voidState = remember { mutableStateOf<Order?>(null) }
    var voidOrder by voidState
    val voidPinState = remember { mutableStateOf("") }
    var voidPin by voidPinState
    // A non-null value opens the refund dialog. Only rows whose order is paid can set it.
    var refundOrder by remember { mutableStateOf<Order?>(null) }
    // A non-null value opens the cash dialog of an online order (its row's Charge Now).
    val cashState = remember { mutableStateOf<Order?>(null) }
    // Errors from view-model order actions are collected as Compose state, so a new message
    // appears above the list without any extra wiring.
    val orderActionError by
        vm.orderActionError.collectAsState()
    // Merging needs at least two tickets. With only one selected, taps still toggle the selection,
    // but the merge bar and the header hint stay hidden.
    val canMerge = selectedIds.size >= 2

    // This scope and the context are passed to each row's print button, so printing can run work
    // outside this composable's body.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // From top to bottom: the header, the search field, the merge bar, the error line, then either
    // an empty-state message or the ticket list. The dialogs are declared after this column.
    Column(Modifier.fillMaxSize().padding(PosSpace.lg)) {
        // Page header: back button + title, with an Order History button on the trailing edge.
        Row(
            Modifier.fillMaxWidth().padding(bottom = PosSpace.sm),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PosSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackButton(onBack)
                Text(tr("Open Tickets"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // Open-ticket count — muted hairline chip.
                Surface(
                    shape = PosRadius.chipShape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, posHairlineColor()),
                ) {
                    // This count uses the unfiltered list, so it stays the same while a search
                    // hides some rows.
                    Text(
                        "${tickets.size} open",
                        modifier = Modifier.padding(horizontal = PosSpace.sm, vertical = PosSpace.xs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // While a merge is possible, the hint takes the place of the Order History button, so
            // the two never show together.
            if (canMerge) {
                Text(
                    tr("Select the ticket to keep items in"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (onOrderHistory != null) {
                // The history action is passed straight through as the click handler. The test tag
                // lets UI tests find this button.
                OutlinedButton(
                    onClick = onOrderHistory,
                    shape = PosRadius.buttonShape,
                    border = BorderStroke(1.dp, posHairlineColor()),
                    modifier = Modifier.testTag("tickets_order_history_button"),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(tr("Order History"), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // With no tickets at all, the search field is hidden and only the empty-state message
        // shows.
        if (tickets.isNotEmpty()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                shape = PosRadius.buttonShape,
                modifier = Modifier.fillMaxWidth().padding(bottom = PosSpace.xs),
                placeholder = { Text(tr("Search tickets")) },
                leadingIcon = { PosGlyph(PosIcon.Search) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears only when there is text. It resets the query,
                        // which brings back the full list.
                        IconButton(onClick = { query = "" }) { PosGlyph(PosIcon.Close) }
                    }
                },
            )
        }
        // Merge controls — appear as soon as ≥2 orders are selected.
        if (canMerge) {
            // Merge sends every selected id together with the target id, then empties the
            // selection so the bar disappears. Kotlin's set plus and minus keep insertion order,
            // so first() is the ticket that was long-pressed first. If that ticket is deselected,
            // the next oldest selection becomes the target.
            Row(Modifier.fillMaxWidth().padding(top = PosSpace.sm), horizontalArrangement = Arrangement.spacedBy(PosSpace.sm), verticalAlignment = Alignment.Top) {
                // The first-selected ticket is the one that keeps the merged items.
                Button(
                    onClick = {
                        vm.mergeTickets(selectedIds.toList(), selectedIds.first())
                        selectedIds = emptySet()
                    },
                    modifier = Modifier.weight(1f),
                    shape = PosRadius.buttonShape,
                ) {
                    Text(tr("Merge"))
                }
                OutlinedButton(
                    onClick = { selectedIds = emptySet() },
                    shape = PosRadius.buttonShape,
                    border = BorderStroke(1.dp, posHairlineColor()),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(tr("Cancel"))
                }
            }
        }
        // Any message from the last failed order action shows here in the error color until the
        // view model clears it.
        orderActionError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = PosSpace.sm))
        }
        // Two empty states are kept apart: "No open tickets." when nothing exists, and "No
        // matching orders." when only the search has hidden every ticket.
        if (tickets.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(PosSpace.xl), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // Empty state — a quiet centered line.
                Text(
                    tr("No open tickets."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else if (filteredTickets.isEmpty()) {
            // Reached only when tickets exist but none pass the query. Clearing the search brings
            // the rows back.
            Column(Modifier.fillMaxSize().padding(PosSpace.xl), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    tr("No matching orders."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // Tapping a ticket recalls it into the cart. Long-press multi-selects tickets to merge.
            LazyColumn(Modifier.fillMaxSize().padding(top = PosSpace.sm), verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
      // Rows come from the filtered list. Selection state is keyed by ticket id, so a selected
      // ticket stays selected while it is hidden by a search.
      items(filteredTickets.size, contentType = TicketsScreenContentType({ (it as Order).savedBy == "online" }, filteredTickets)) { index ->
        val ticket = filteredTickets[index]
        // Online orders get the online card: Charge Now in cash, Void / Refund.
        if (ticket.savedBy == "online") {
            TicketsScreenItemContent(filteredTickets, nowState, vm, onRecall, selectedState, cashState, scope, context, transferState, voidPinState, voidState)(this, index)
            return@items
        }
        val isSelected = selectedIds.contains(ticket.id)
        // Selected tickets get a 1dp primary border; the merge target (keeps its items) too.
        val isTarget = canMerge && (selectedIds.firstOrNull() == ticket.id)
        // The target and every other selected ticket both get a primary border, so the border
        // alone does not show which ticket is the target. Unselected rows get the hairline border.
        val borderColor = when {
            isTarget -> MaterialTheme.colorScheme.primary
            else -> if (isSelected) MaterialTheme.colorScheme.primary else posHairlineColor()
        }
        // The tinted background appears only once a merge is possible. A single selected ticket
        // shows its primary border on the normal surface color.
        Surface(
            shape = PosRadius.buttonShape,
            color = if (isSelected && canMerge) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, borderColor),
            modifier = Modifier.fillMaxWidth().combinedClickable(
                // While selecting for merge, a tap toggles the selection; otherwise it recalls the ticket.
                onClick = {
                    if (selectedIds.isNotEmpty()) {
                        // Once any ticket is selected, tapping a row adds it to or removes it from
                        // the selection instead of recalling it. Removing the last one leaves the
                        // selection empty, and after that taps recall again.
                        selectedIds = if (isSelected) selectedIds - ticket.id else selectedIds + ticket.id
                    } else {
                        // When nothing is selected, a tap recalls the ticket through the caller's
                        // callback. Long-press only ever adds to the selection; it never removes.
                        onRecall(ticket)
                    }
                },
                onLongClick = { selectedIds = selectedIds + ticket.id },
            ),
        ) {
            // Row layout from left to right: print button, selection box, details column (takes
            // the remaining width), then the total and action buttons.
            Row(Modifier.fillMaxWidth().padding(PosSpace.md), verticalAlignment = Alignment.CenterVertically) {
                // Print / print again beside each row.
                RowPrintButton(ticket, vm, scope, context, Modifier.padding(end = PosSpace.sm))
                // Multi-select indicator: a 24dp hairline box with a check when selected.
                Surface(
                    shape = PosRadius.chipShape,
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, if (isSelected) MaterialTheme.colorScheme.primary else posHairlineColor()),
                    modifier = Modifier.padding(end = PosSpace.sm).size(24.dp),
                ) {
                    // The check mark follows isSelected only; the target ticket gets no separate
                    // mark here.
                    Box(contentAlignment = Alignment.Center) {
                        if (isSelected) Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Column(Modifier.weight(1f)) {
                    // Primary identity: who it is for + what type. Falls back to the table for
                    // dine-in tickets with no name.
                    val who = ticket.customerName.ifBlank {
                        // With no customer name, dine-in tickets show their table. Other tickets
                        // show their translated order type, with underscores turned into spaces,
                        // or "Order" if the type is blank. For example, "take_out" becomes "take
                        // out".
                        if (ticket.orderType == OrderTypes.DINE_IN) ticket.table else tr(ticket.orderType.replace("_", " ").ifBlank { "Order" })
                    }
                    // The order type is always added after the separator. So a named take-out
                    // ticket reads "Alice · take out", and an unnamed dine-in ticket at table T4
                    // reads "T4 · Dine In".
                    val primary = "$who · ${tr(ticket.orderType.replace("_", " ").ifBlank { "Order" })}"
                    Text(primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // The short id is the last four characters of the id. An id of four characters
                    // or fewer is shown whole.
                    Text(
                        "${ticket.table} · #${ticket.id.takeLast(4)}",
                        modifier = Modifier.padding(top = PosSpace.xs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (ticket.customerPhone.isNotBlank()) Text(ticket.customerPhone, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    // The split label goes through localizedSplitGroup, so "Check 2" is shown
                    // translated while custom labels are shown as stored.
                    if (ticket.splitGroup.isNotBlank()) Text(
                        localizedSplitGroup(ticket.splitGroup),
                        modifier = Modifier.padding(top = PosSpace.xs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Preview the first couple of line items.
                    val items by produceState(emptyList<OrderItem>(), ticket) { value = vm.repo.getItemsForOrder(ticket.id) }
                    val lines = items.take(2).joinToString("  •  ") { "${it.qty}× ${if (it.menuItemId.startsWith("inv:")) "[Inventory] ${it.itemName}" else it.itemName}" }
                    // This counts lines, not quantities, beyond the two shown. For example, five
                    // lines give "+3 more". With one or two lines, extra is zero or negative and
                    // no suffix is added.
                    val extra = items.size - 2
                    Text(
                        if (extra > 0) "$lines  •  +$extra more" else lines,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Time since creation (refreshed by the live tick) + how many items it has.
                    val age = remember(now, ticket.createdAt) { elapsed(ticket.createdAt) }
                    // This sums quantities, not lines. For example, 2× Burger and 1× Fries give "3
                    // items", and a total of exactly 1 uses the singular "item".
                    val itemCount = items.sumOf { it.qty }
                    Text(
                        "⏱ $age ago · $itemCount " + (if (itemCount == 1) tr("item") else tr("items")),
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The Recall button always recalls, even while a selection is active, and then
                // clears the selection. That differs from tapping the row, which only toggles
                // during selection.
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // ticket.total is shown as stored and formatted with the shared money
                    // formatter; it is not recomputed from the items here.
                    Text(money.format(ticket.total), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                    // Recall is a real (muted) button, not a faint underlined word.
                    Button(
                        onClick = {
                            onRecall(ticket)
                            selectedIds = emptySet()
                        },
                        shape = PosRadius.buttonShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text(tr("Recall"), style = MaterialTheme.typography.labelSmall)
                    }
                    // Per-ticket quick actions: one tap to move it or void it without recalling.
                    Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                        // Transfer: opens a picker of other tables to move this ticket to.
                        OutlinedButton(
                            onClick = { transferOrder = ticket },
                            shape = PosRadius.buttonShape,
                            border = BorderStroke(1.dp, posHairlineColor()),
                            modifier = Modifier.testTag("ticket_transfer_button"),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) { Text(tr("Transfer"), style = MaterialTheme.typography.labelSmall) }
                        // Reserve: marks the ticket's table as reserved.
                        OutlinedButton(
                            onClick = { vm.setTableStatus(ticket.table, com.example.restaurantpos.data.TableStatus.RESERVED) },
                            shape = PosRadius.buttonShape,
                            border = BorderStroke(1.dp, posHairlineColor()),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) { Text(tr("Reserve"), style = MaterialTheme.typography.labelSmall) }
                        // Refund (only for paid orders, for users allowed to refund).
                        if (ticket.paid && (vm.canRefund || vm.canManageUsers)) {
                            // Refund shows only for paid orders and only when the
                            // view model grants refund or user-management rights. The same two
                            // flags decide whether voiding needs a PIN.
                            OutlinedButton(
                                onClick = { refundOrder = ticket },
                                shape = PosRadius.buttonShape,
                                border = BorderStroke(1.dp, posHairlineColor()),
                                modifier = Modifier.testTag("ticket_refund_button"),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                            ) { Text(tr("Refund"), style = MaterialTheme.typography.labelSmall) }
                        }
                        // Void is a destructive action, so it uses the error color.
                        Button(
                            onClick = {
                                voidPin = ""
                                voidOrder = ticket
                            },
                            shape = PosRadius.buttonShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            ),
                            modifier = Modifier.testTag("ticket_void_button"),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) { Text(tr("Void"), style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
        }
      }
            }
        }
    }

    // Transfer picker — move the selected ticket to another table.
    transferOrder?.let { t ->
        val otherTables = tables.filter { it.name != t.table }
        // The picker lists every table except the one whose name equals the ticket's current
        // table. Occupied tables are still listed; they are only labelled as occupied.
        Dialog(
            onDismissRequest = { transferOrder = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Hairline-bordered dialog card.
            Surface(
                shape = PosRadius.cardShape,
                border = BorderStroke(1.dp, posHairlineColor()),
                modifier = Modifier.fillMaxWidth().heightIn(max = 600.dp).padding(PosSpace.lg),
            ) {
                // The card is capped at 600dp tall, and this column scrolls, so a long table list
                // stays reachable.
                Column(
                    Modifier.fillMaxWidth().padding(PosSpace.lg).verticalScroll(
                        rememberScrollState(),
                    ),
                ) {
                    Text("${tr("Transfer")} ${t.table}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(tr("Move this ticket to another table."), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = PosSpace.xs))
                    HorizontalDivider(modifier = Modifier.padding(vertical = PosSpace.sm), color = posHairlineColor())
                    // With a single table, or none, the filtered list is empty, so only this
                    // message shows and there is nothing to pick.
                    if (otherTables.isEmpty()) Text(tr("No tables available."), style = MaterialTheme.typography.bodyMedium)
                    otherTables.forEach { tb ->
                        val occupied = tb.status == "occupied"
                        // Choosing a table calls transferTicket with the ticket id and the target
                        // table name, then closes the picker right away without waiting for the
                        // result. Any failure reaches the screen only through orderActionError.
                        OutlinedButton(
                            onClick = { vm.transferTicket(t.id, tb.name); transferOrder = null },
                            // Hairline rows; the occupied/free label carries the state color.
                            shape = PosRadius.buttonShape,
                            border = BorderStroke(1.dp, posHairlineColor()),
                            modifier = Modifier.fillMaxWidth().padding(top = PosSpace.xs),
                        ) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text("${tb.name} (${tb.section})")
                                Text(
                                    if (occupied) tr("Occupied") else tr("Free"),
                                    color = if (occupied) {
                                        MaterialTheme.colorScheme.error
                                    } else {
                                        MaterialTheme.colorScheme.primary
                                    },
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Void this open ticket with a reason; without manager rights a manager PIN is required.
    voidOrder?.let { t ->
        val canAuthorize = vm.canRefund || vm.canManageUsers
        // This state is remembered inside the let block, so it resets to the default reason each
        // time the dialog is opened again.
        var voidReason by remember { mutableStateOf("Customer Changed Mind") }
        // The free-text reason is used only when "Other" is the selected reason. It also resets
        // every time the dialog opens.
        var otherReason by remember { mutableStateOf("") }
        Dialog(
            onDismissRequest = { voidOrder = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                shape = PosRadius.cardShape,
                border = BorderStroke(1.dp, posHairlineColor()),
                modifier = Modifier.fillMaxWidth().padding(PosSpace.lg),
            ) {
                Column(Modifier.fillMaxWidth().padding(PosSpace.xl)) {
                    Text(tr("Void ticket"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(
                        tr("Void ${t.table} (${money.format(t.total)})? This removes it from open tickets and excludes it from revenue."),
                        modifier = Modifier.padding(top = PosSpace.sm),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(PosSpace.sm))
                    Text(tr("Void Reason"), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    // One chip per entry in VoidReasons.ALL, and exactly one is selected at a
                    // time. Tapping a chip replaces voidReason, and each label is translated for
                    // display only; the untranslated value is what gets stored.
                    FlowRow(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        VoidReasons.ALL.forEach { reason ->
                            val selected = voidReason == reason
                            // Selected chip is filled with the primary color; unselected chips get a hairline.
                            Surface(
                                modifier = Modifier.clickable { voidReason = reason },
                                shape = PosRadius.chipShape,
                                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                                border = if (selected) null else BorderStroke(1.dp, posHairlineColor()),
                            ) {
                                Text(
                                    tr(reason),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // The description field appears only for "Other". Switching to another reason
                    // hides it but keeps the text typed so far.
                    if (voidReason == "Other") {
                        OutlinedTextField(value = otherReason, onValueChange = { otherReason = it }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), shape = PosRadius.buttonShape, placeholder = { Text(tr("Describe the reason")) })
                    }
                    // Users without refund or user-management rights must type a manager PIN here.
                    // Users with those rights see no PIN field.
                    if (!canAuthorize) {
                        Text(tr("Enter a manager PIN to authorize."), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = PosSpace.sm))
                        // Non-digit characters are dropped as the user types, so the PIN only ever
                        // holds digits.
                        OutlinedTextField(value = voidPin, onValueChange = { voidPin = it.filter(Char::isDigit) }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = PosSpace.sm), shape = PosRadius.buttonShape)
                    }
                    Spacer(Modifier.height(PosSpace.lg))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PosSpace.sm), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { voidOrder = null }, modifier = Modifier.weight(1f), shape = PosRadius.buttonShape, border = BorderStroke(1.dp, posHairlineColor())) {
                            Text(tr("Cancel"))
                        }
                        val voidScope = rememberCoroutineScope()
                        // The button is enabled for users with rights, or once at least four
                        // digits have been typed. Clicking builds the
                        // reason text and asks authorizeManager, with fallbackAllowed set to
                        // whether the user has rights. Only an Ok result voids the ticket and
                        // closes the dialog; Canceled and Failed leave the dialog open with its
                        // inputs kept.
                        Button(
                            onClick = {
                                voidScope.launch {
                                    // "Other" with a blank description is stored as the plain word
                                    // "Other". Any other choice is stored as its untranslated
                                    // reason text.
                                    val reasonText = if (voidReason == "Other") {
                                        otherReason.ifBlank { "Other" }
                                    } else {
                                        voidReason
                                    }
                                    when (
                                        vm.authorizeManager(
                                            pin = voidPin,
                                            action = "void_order",
                                            fallbackAllowed = canAuthorize,
                                        )
                                    ) {
                                        is PinResult.Ok -> {
                                            vm.voidStoredTicket(t.id, reasonText)
                                            voidOrder = null
                                        }
                                        // Canceled: keep the dialog open silently.
                                        is PinResult.Canceled -> Unit
                                        is PinResult.Failed -> Unit
                                    }
                                }
                            },
                            enabled = canAuthorize || voidPin.length >= 4,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            ),
                            shape = PosRadius.buttonShape,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(tr("Void"))
                        }
                    }
                }
            }
        }
    }

    // Charge an online order in cash: it is reported delivered with the amount collected.
    cashState.value?.let { o ->
        OnlineCashDialog(o.id, String.format(Locale.US, "%.2f", o.total), { cashState.value = null }) { cash ->
            cashState.value = null
            scope.launch { vm.markOnlineOrderDone(o.id, cash) }
        }
    }

    // Refund a paid open ticket through the online/cash dialog, keyed on the ticket's id.
    refundOrder?.let { t ->
        // The refund flow is handed to OnlineCashDialog with the ticket id. Its dismiss callback
        // only clears refundOrder, and its confirm callback receives the chosen split.
        OnlineCashDialog(
            t.id,
            "",
            { refundOrder = null },
            { split ->
                refundOrder = null
                // A refund is recorded as a void with the reason "Refunded" and the chosen split.
                scope.launch { vm.voidStoredTicket(t.id, "Refunded", refundSplit = split) }
            },
        )
    }

}
