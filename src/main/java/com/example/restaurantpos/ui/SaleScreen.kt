/*
 * Drives order entry as a three-step flow read from the view model's orderEntryStep. The steps
 * are: pick an order type, fill in party and table or customer details, then build the order from
 * a category column, a searchable item grid and a cart panel. Shared state lives in view-model
 * StateFlows collected here, and dialogs keep only draft values until they call back into the view
 * model through addToCart, updateLine, checkout or splitItems. Discounts and comps that the view
 * model refuses are retried with authorization after SupervisorAuthDialog. Card payments can run
 * share by share on a network terminal, and approved shares are voided if the sequence is
 * cancelled.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.DiningCourses
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosSettings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.text.input.KeyboardType
import com.example.restaurantpos.data.*
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.net.PaymentTerminalClient
import com.example.restaurantpos.net.TerminalTransactionResponse
import com.example.restaurantpos.net.TerminalType
import com.example.restaurantpos.net.TerminalVoidRequest
import kotlinx.coroutines.launch

/** The Sale destination: order type, then party/table (or customer), then menu, cart and payment. */
@Composable
fun SaleScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    val step by vm.orderEntryStep.collectAsState()
    val receipt by vm.receipt.collectAsState()
    val lowStock by vm.lowStockNotification.collectAsState()
    // Steps 0 and 1 map to the two entry steps, and any other value, including 2, shows the
    // ordering screen.
    when (step) {
        0 -> OrderTypeStep(vm)
        1 -> EntryDetailsStep(vm)
        else -> OrderStep(vm)
    }
    // The receipt and low-stock dialogs draw over whichever step is showing, and each stays up
    // while its flow is non-null.
    receipt?.let { ReceiptDialog(vm, it) }
    lowStock?.let {
        // Both outside dismissal and the Close button go through dismissLowStockNotification, so
        // the dialog disappears only once that flow is cleared.
        AlertDialog(onDismissRequest = vm::dismissLowStockNotification, text = { Text(it) },
            confirmButton = { TextButton(vm::dismissLowStockNotification) { Text(tr("Close")) } })
    }
}

@Composable
private fun OrderTypeStep(vm: PosViewModel) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("1. Order Type"), style = MaterialTheme.typography.headlineSmall)
        // The English labels go to chooseOrderType untranslated and are translated only for
        // display. The "Dine In" and "Delivery" checks elsewhere in this file compare against
        // these raw strings.
        listOf("Dine In", "To Go", "Delivery").forEach { t ->
            Button(onClick = { vm.chooseOrderType(t) }, Modifier.fillMaxWidth().height(64.dp)) { Text(tr(t)) }
        }
    }
}

@Composable
private fun EntryDetailsStep(vm: PosViewModel) {
    val type by vm.orderType.collectAsState()
    val party by vm.partySize.collectAsState()
    val table by vm.selectedTable.collectAsState()
    val name by vm.customerName.collectAsState()
    val phone by vm.customerPhone.collectAsState()
    val address by vm.customerAddress.collectAsState()
    // picking shows the table picker, and error holds the message from a Continue that did not
    // advance.
    var picking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr(if (type == "Dine In") "Step 2: party & table" else "Step 2: customer info"), style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Party size"))
            // The count shown is whatever partySize holds, so any lower or upper bound is left to
            // setPartySize.
            OutlinedButton({ vm.setPartySize(party - 1) }) { Text("−") }
            Text("$party")
            OutlinedButton({ vm.setPartySize(party + 1) }) { Text("+") }
        }
        // isTableRequired chooses between a table button and customer fields, and the address
        // field is added only for Delivery.
        if (vm.isTableRequired()) OutlinedButton({ picking = true }) { Text(table ?: tr("Select Table")) }
        else {
            OutlinedTextField(name, vm::setCustomerName, label = { Text(tr("Customer name")) }, singleLine = true)
            OutlinedTextField(phone, vm::setCustomerPhone, label = { Text(tr("Phone")) }, singleLine = true)
            if (type == "Delivery") OutlinedTextField(address, vm::setCustomerAddress, label = { Text(tr("Address")) })
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(vm::backToOrderTypeStep) { Text(tr("Back")) }
            Button({
                // completeEntryDetails runs its own checks and moves the step to 2 only when they
                // pass. The step is read back right away, and if it did not move, the message is
                // chosen by isTableRequired: the table message when a table is needed, otherwise
                // the phone message.
                vm.completeEntryDetails()
                if (vm.orderEntryStep.value != 2)
                    error = tr(if (vm.isTableRequired()) "Select a table before saving this dine-in order." else "Phone is required for delivery")
            }) { Text(tr("Continue to ordering")) }
        }
    }
    // An empty string is passed when no table is chosen yet. The callback clears picking, which is
    // how the dialog closes after a pick or Cancel.
    if (picking) TablePickerDialog(vm, table ?: "") { picking = false }
}

@Composable
private fun OrderStep(vm: PosViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val menuVersion by vm.menuVersion.collectAsState()
    val catVersion by vm.catVersion.collectAsState()
    // produceState reloads the menu whenever menuVersion changes. Until the first load finishes,
    // the list is empty and the grid renders blank.
    val menu by produceState(emptyList<MenuItem>(), menuVersion) { value = vm.getRepo().getMenu() }
    // Categories reload when either version counter changes, so a category-only change does not
    // refetch the menu.
    val cats by produceState(emptyList<String>(), menuVersion, catVersion) { value = vm.getRepo().getCategories() }
    // A local copy of the category order, passed with the drag state to CategoryRowItem. It is
    // overwritten from the repository each time cats changes.
    val orderedCats = remember { mutableStateOf(emptyList<String>()) }
    val activeCat = remember { mutableStateOf("") }
    val chipCat = remember { mutableStateOf<String?>(null) }
    val compact = LocalPosResponsiveLayout.current.isCompactPhoneLayout
    // When categories change, the selected category is kept if it still exists; otherwise the
    // first category is chosen, or "" when there are none. chipCat is then synced so the compact
    // list shows the same choice.
    LaunchedEffect(cats) {
        orderedCats.value = cats
        if (activeCat.value !in cats) activeCat.value = cats.firstOrNull() ?: ""
        chipCat.value = activeCat.value
    }
    // chipCat is the value the compact category list is given. Each new non-null value is copied
    // into activeCat, which drives the item filter, and null leaves activeCat as it is.
    LaunchedEffect(chipCat.value) { chipCat.value?.let { activeCat.value = it } }
    val dragLeaf = remember { mutableStateOf<String?>(null) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    val pendingItem = remember { mutableStateOf<MenuItem?>(null) }
    val quickActionItem = remember { mutableStateOf<MenuItem?>(null) }
    val scanText = remember { mutableStateOf("") }
    val scanError = remember { mutableStateOf<String?>(null) }
    val settingsState = vm.settings.collectAsState()
    val design = LocalPosDesign.current
    val haptic = LocalHapticFeedback.current
    // 54 dp converted to pixels for the current density, passed with dragLeaf and dragOffsetY to
    // the category rows.
    val pitchPx = with(LocalDensity.current) { 54.dp.toPx() }
    // Each category becomes one row whose key is used as the LazyColumn item key.
    val rows = orderedCats.value.map { CategoryLeafRow("", it, false) }
    // Item counts per category, passed to both category row renderers.
    val catCounts = menu.groupingBy { it.category }.eachCount()
    val q = scanText.value.trim()
    // A non-blank search overrides the category and matches item names case-insensitively across
    // the whole menu; for example, "bur" finds "Cheeseburger" in any category. With no search,
    // only items in activeCat are shown.
    val items = if (q.isEmpty()) menu.filter { it.category == activeCat.value } else menu.filter { it.name.contains(q, true) }

    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Compact phone layouts get a 120 dp column with rows that receive chipCat. Other layouts
        // get 170 dp rows that receive activeCat and the drag state directly.
        LazyColumn(Modifier.width(if (compact) 120.dp else 170.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(rows.size, key = { rows[it].key }) {
                // Each row renderer returns a lambda that is invoked with the lazy item scope and
                // the row index.
                if (compact) CategoryItemContentA(rows, chipCat, catCounts)(this, it)
                else CategoryRowItem(rows, haptic, vm, orderedCats, pitchPx, activeCat, dragLeaf, dragOffsetY, catCounts)(this, it)
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Editing the text clears the last lookup error, and the grid filter follows q on
            // every keystroke.
            OutlinedTextField(scanText.value, { scanText.value = it; scanError.value = null }, Modifier.fillMaxWidth(),
                label = { Text(tr("Search items…")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (q.isNotEmpty()) scope.launch { lookUpAndAdd(vm, q, scanError, scanText, pendingItem) }
                }))
            scanError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tiles are keyed by item id so each one keeps its identity when the filter
                // changes.
                items(items.size, key = { items[it].id }) {
                    // Each tile receives the pendingItem and quickActionItem holders that open the
                    // two dialogs below.
                    SaleMenuAreaGridItem(items, context, true, design, settingsState, pendingItem, quickActionItem)(this, it)
                }
            }
        }
        CartPanel(vm, Modifier.width(340.dp).fillMaxHeight())
    }
    // A non-null pendingItem opens the modifier picker for that item, and the picker's done
    // callback clears it again.
    pendingItem.value?.let { ModifierPickerDialog(vm, it) { pendingItem.value = null } }
    // The dialog works on the item captured when quickActionItem was set, so its texts reflect
    // availability at that moment. Confirming flips availability through toggleAvailable and
    // closes.
    quickActionItem.value?.let { item ->
        val close = { quickActionItem.value = null }
        AlertDialog(onDismissRequest = close, title = { Text(tr("Quick Actions") + ": " + item.name) },
            text = { Text(tr(if (item.available) "Set this item as 86 / sold out to prevent ordering." else "Make this item available for ordering again.")) },
            confirmButton = { Button({ vm.toggleAvailable(item.id, !item.available); close() }) { Text(tr(if (item.available) "Mark as 86 (Sold Out)" else "Mark as Available")) } },
            dismissButton = { TextButton(close) { Text(tr("Cancel")) } })
    }
}

/** One menu item tile: tap opens it for the order, long-press for its quick actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MenuItemCard(item: MenuItem, settings: PosSettings, onOpen: () -> Unit, onLongPress: () -> Unit, showImage: Boolean) {
    // An item counts as sold out when it is marked unavailable or its stock is exactly 0.
    val soldOut = !item.available || item.stock == 0
    val context = LocalContext.current
    // Sold-out tiles still accept long-presses so the quick actions can make them available again.
    // A plain tap on them only shows a toast instead of calling onOpen.
    Surface(
        Modifier.fillMaxWidth().height(84.dp).combinedClickable(onLongClick = onLongPress,
            onClick = { if (soldOut) android.widget.Toast.makeText(context, tr("Item is 86'd / sold out. Long-press to change."), android.widget.Toast.LENGTH_SHORT).show() else onOpen() }),
        shape = PosRadius.tileShape,
        color = if (soldOut) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.secondaryContainer
    ) {
        Column(Modifier.padding(8.dp)) {
            Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 2)
            Text(formatUsd(item.price), style = MaterialTheme.typography.bodySmall)
            if (soldOut) Text(tr("86"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun CartPanel(vm: PosViewModel, modifier: Modifier) {
    val cart by vm.cart.collectAsState()
    val coupon by vm.couponCode.collectAsState()
    val tipPct by vm.tipPct.collectAsState()
    val discPct by vm.orderDiscountPct.collectAsState()
    val party by vm.partySize.collectAsState()
    val customer by vm.currentCustomer.collectAsState()
    val redeem by vm.redeemLoyaltyPoints.collectAsState()
    val checkoutError by vm.checkoutError.collectAsState()
    val editing by vm.editingOrderId.collectAsState()
    val type by vm.orderType.collectAsState()
    val table by vm.table.collectAsState()
    // Recomputed only when one of these keys changes. billBreakdown takes no arguments and reads
    // its inputs from the view model.
    val bill = remember(cart, coupon, tipPct, discPct, party, customer, redeem) { vm.billBreakdown() }
    var editLine by remember { mutableStateOf<CartLine?>(null) }
    // Names the open dialog, with "" meaning none. Every dialog closes by resetting this to "".
    var dialog by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    // Any cart change clears the local error, so "No items yet" disappears as soon as an item is
    // added.
    LaunchedEffect(cart) { localError = null }
    // A guard shared by Save, Split and Pay: it returns false and sets the local error when the
    // cart is empty.
    val needsItems = { if (cart.isEmpty()) { localError = tr("No items yet"); false } else true }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Cart"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Shows the translated order type and the table joined with " · ", dropping blank
            // parts. Tapping it returns to the order-type step.
            TextButton(vm::backToOrderTypeStep) { Text(listOf(tr(type), table).filter { it.isNotBlank() }.joinToString(" · ")) }
        }
        OutlinedButton({ dialog = "customer" }, Modifier.fillMaxWidth()) {
            customer?.let { CustomerButtonLabel(it) } ?: Text(tr("Add customer"))
        }
        LazyColumn(Modifier.weight(1f)) {
            // Lines are grouped by seat and course, then sorted by seat and then by course, so
            // seat 0 comes first; seat 1 course 3 sorts before seat 2 course 1. Each group header
            // is keyed by its pair.
            cart.groupBy { it.seatNumber to it.course }.toSortedMap(compareBy({ it.first }, { it.second })).forEach { (sc, lines) ->
                item(key = "h$sc") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text((if (sc.first > 0) "Seat ${sc.first} · " else "") + tr(DiningCourses.courseName(sc.second)),
                            style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                        // If any line in the group is unheld, the button holds the course; it
                        // fires the course only when every line is held. holdCourse is given the
                        // course alone, not the seat.
                        TextButton({ vm.holdCourse(sc.second, !lines.all { it.hold }) }) { Text(tr(if (lines.all { it.hold }) "Fire Course" else "Hold")) }
                    }
                }
                // Cart lines carry no key, so the list tracks them by position.
                lines.forEach { line -> item { CartLineRow(vm, line) { editLine = line } } }
            }
        }
        HorizontalDivider()
        TotalRow(tr("Subtotal"), bill.subtotal)
        // Line and order discounts are shown as one negative amount, with the coupon code appended
        // when one is set.
        if (bill.lineDiscount + bill.discount > 0)
            TotalRow(tr("Discount") + (if (bill.couponCode.isNotBlank()) " (${bill.couponCode})" else ""), -(bill.lineDiscount + bill.discount))
        if (bill.tax > 0) TotalRow(tr("Tax"), bill.tax)
        if (bill.gratuity > 0) TotalRow(tr("Gratuity"), bill.gratuity)
        if (bill.tip > 0) TotalRow(tr("Tip"), bill.tip)
        TotalRow(tr("Total"), bill.total, true)
        (localError ?: checkoutError)?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.clickable { localError = null; vm.clearCheckoutError() })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton({ dialog = "coupon" }, Modifier.weight(1f)) { Text(tr("Apply Coupon")) }
            OutlinedButton({ dialog = "discount" }, Modifier.weight(1f)) { Text(tr("Order Discount")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton({
                if (needsItems()) {
                    // A dine-in order without a table is refused here. Otherwise an order being
                    // edited is updated through updateEditing, and a new order is opened as a
                    // ticket.
                    if (vm.isTableRequired() && table.isBlank()) localError = tr("Select a table before saving this dine-in order.")
                    else if (editing != null) vm.updateEditing() else vm.openTicket()
                }
            }, Modifier.weight(1f)) { Text(tr("Save as Ticket")) }
            OutlinedButton({ if (needsItems()) dialog = "split" }, Modifier.weight(1f)) { Text(tr("Split")) }
        }
        Button({
            // Without canFinalize the Pay dialog never opens, and the message points the user to
            // Save as Ticket instead.
            if (needsItems()) { if (vm.canFinalize) dialog = "pay" else localError = tr("You don't have permission to charge. Save as ticket and a manager/cashier will finalize.") }
        }, Modifier.fillMaxWidth().height(56.dp)) { Text(tr("Pay") + " " + formatUsd(bill.total)) }
    }
    editLine?.let { LineEditDialog(vm, it) { editLine = null } }
    val close = { dialog = "" }
    // PayDialog receives the total and tip from this composition's breakdown, and SplitItemsDialog
    // receives the current cart list.
    when (dialog) {
        "coupon" -> CouponDialog(vm, close)
        "discount" -> OrderDiscountDialog(vm, close)
        "customer" -> CustomerPickerDialog(vm, close)
        "pay" -> PayDialog(vm, bill.total, bill.tip, close)
        "split" -> SplitItemsDialog(vm, cart, close)
    }
}

@Composable
private fun CartLineRow(vm: PosViewModel, line: CartLine, onEdit: () -> Unit) {
    // Tapping anywhere on the row outside the buttons opens the line editor.
    Row(Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${line.qty}× ${line.item.name}" + (if (line.hold) " · " + tr("HOLD") else ""), fontWeight = FontWeight.Medium)
            // Modifier names, dietary tags and the note are joined into one detail line, skipping
            // blanks. For example, modifier "Extra cheese", tag "GF" and an empty note show "Extra
            // cheese, GF".
            val extra = (line.modifiers.map { it.name } + line.dietaryTags + listOf(line.note)).filter { it.isNotBlank() }
            if (extra.isNotEmpty()) Text(extra.joinToString(", "), style = MaterialTheme.typography.bodySmall)
            // A comped line shows COMP and never its percentage. Otherwise a positive discount is
            // shown as a whole number, for example 15.0 shows as "15% discount".
            if (line.comped) Text(tr("COMP"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            else if (line.discountPct > 0) Text(tr("#% discount").replace("#", "%.0f".format(line.discountPct)), style = MaterialTheme.typography.labelSmall)
        }
        // changeQty gets a delta of −1 or +1, and what happens at zero quantity is left to the
        // view model.
        TextButton({ vm.changeQty(line, -1) }) { Text("−") }
        TextButton({ vm.changeQty(line, 1) }) { Text("+") }
        // Amount = item price × qty + sum of modifier deltas × qty, before comps or discounts. For
        // example, 9.50 with a 1.00 modifier at qty 2 shows 21.00.
        Text(formatUsd(line.item.price * line.qty + line.modifiers.sumOf { it.priceDelta } * line.qty))
    }
}

@Composable
private fun TotalRow(label: String, amount: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null)
        Text(formatUsd(amount), fontWeight = if (bold) FontWeight.Bold else null)
    }
}

@Composable
internal fun TablePickerDialog(vm: PosViewModel, current: String, onDismiss: () -> Unit) {
    // Tables load once per opening of the dialog, and the list stays empty until the load
    // completes.
    val tables by produceState(emptyList<RestaurantTable>()) { value = vm.getRepo().getTables() }
    val section = remember { mutableStateOf("") }
    // Sections are kept in the order each one first appears among the tables.
    val sections = tables.map { it.section }.distinct()
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Select Table")) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // With more than one section and none chosen, the sections are listed first. With
                // zero or one section, every table is listed directly.
                if (section.value.isEmpty() && sections.size > 1) {
                    items(sections.size, TablePickerKeyLambda({ it }, sections), TablePickerContentTypeLambda(TablePickerNoKey, sections)) {
                        TablePickerSectionItem(sections, tables, section)(this, it)
                    }
                } else {
                    // An empty section value means no filter, which covers the single-section
                    // case.
                    val list = tables.filter { section.value.isEmpty() || it.section == section.value }
                    // Choosing a table passes its name to selectTable and closes the dialog, and
                    // current is handed to each row.
                    items(list.size) { TablePickerTableItem(list, { t -> vm.selectTable(t.name); onDismiss() }, current)(this, it) }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(tr("Cancel")) } })
}

/** Adds [item] to the cart, asking for its modifiers first when it has modifier groups. */
@Composable
internal fun ModifierPickerDialog(vm: PosViewModel, item: MenuItem, onDone: () -> Unit) {
    // Loads each modifier group of the item paired with its options. Null means the data is still
    // loading.
    val groups by produceState<List<Pair<ModifierGroup, List<ModifierOption>>>?>(null, item) {
        value = vm.loadItemModifierGroups(item.id).map { it to vm.loadModifierOptions(it.id) }
    }
    // Selections reset when a different item is passed in.
    val picked = remember(item) { mutableStateListOf<SelectedModifier>() }
    // While loading, nothing is drawn.
    val g = groups ?: return
    // An item with no modifier groups is added straight to the cart, and the dialog closes without
    // drawing anything.
    if (g.isEmpty()) { LaunchedEffect(item) { vm.addToCart(item); onDone() }; return }
    // Why each group is out of bounds: fewer than its minimum (at least one when required) or more than its maximum.
    val why = g.associate { (group, _) ->
        val n = picked.count { it.groupId == group.id }
        // Example: a required group with minSelect 0 and maxSelect 2 gives "Choose at least 1"
        // with 0 picks, no message with 1 or 2, and "Choose at most 2" with 3.
        val min = maxOf(group.minSelect, if (group.required) 1 else 0)
        group.id to when {
            n < min -> tr("Choose at least #").replace("#", "$min")
            n > group.maxSelect -> tr("Choose at most #").replace("#", "${group.maxSelect}")
            else -> null
        }
    }
    // Add to Order is enabled only when no group has a message. Cancel or dismissing adds nothing.
    AlertDialog(onDismissRequest = onDone, title = { Text(item.name) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                g.forEach { (group, options) ->
                    item { Text(group.name, style = MaterialTheme.typography.titleSmall) }
                    // The message under each header updates live as options are toggled.
                    why[group.id]?.let { item { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
                    options.forEach { o ->
                        item {
                            // Selections are matched by optionId only, so toggling off removes
                            // every selection with that id.
                            val on = picked.any { it.optionId == o.id }
                            Row(Modifier.fillMaxWidth().clickable {
                                if (on) picked.removeAll { it.optionId == o.id }
                                else picked.add(SelectedModifier(o.id, group.id, o.name, o.priceDelta))
                            }, verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(on, null)
                                Text(o.name + if (o.priceDelta != 0.0) " +" + formatUsd(o.priceDelta) else "")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button({ vm.addToCart(item, picked.toList()); onDone() }, enabled = why.values.all { it == null }) { Text(tr("Add to Order")) } },
        dismissButton = { TextButton(onDone) { Text(tr("Cancel")) } })
}

@Composable
internal fun LineEditDialog(vm: PosViewModel, line: CartLine, onDismiss: () -> Unit) {
    // These are draft copies of the line's fields, and nothing reaches the cart until Save
    // succeeds.
    var note by remember { mutableStateOf(line.note) }
    // The discount field starts blank for 0 and as a whole number otherwise. Text that fails to
    // parse is saved as 0.
    var disc by remember { mutableStateOf(if (line.discountPct > 0) "%.0f".format(line.discountPct) else "") }
    var comp by remember { mutableStateOf(line.comped) }
    var hold by remember { mutableStateOf(line.hold) }
    var seat by remember { mutableStateOf(line.seatNumber) }
    val course = remember { mutableStateOf(line.course) }
    var tags by remember { mutableStateOf(line.dietaryTags) }
    var needAuth by remember { mutableStateOf(false) }
    val courses = DiningCourses.ALL_COURSES
    // updateLine returns whether it accepted the change. It is called first without authorization,
    // and again after a supervisor PIN with both comp and discount marked authorized.
    fun save(auth: Boolean) = vm.updateLine(line, comp, disc.toDoubleOrNull() ?: 0.0, note, hold, seat, course.value,
        dietaryTags = tags, compAuthorized = auth, discountAuthorized = auth)
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Edit line") + ": " + line.item.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(note, { note = it }, label = { Text(tr("Note")) }, placeholder = { Text(tr("Add note or tap tags")) })
                OutlinedTextField(disc, { disc = it }, label = { Text(tr("Discount") + " %") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(comp, { comp = it }); Text(tr("Comp (Free)"))
                    Checkbox(hold, { hold = it }); Text(tr("Hold"))
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("Seat"))
                    // Seat never goes below 0, and seat 0 is the value the cart headers show
                    // without a seat label.
                    OutlinedButton({ seat = (seat - 1).coerceAtLeast(0) }) { Text("−") }
                    Text("$seat")
                    OutlinedButton({ seat++ }) { Text("+") }
                }
                Text(tr("Course pacing"))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(courses.size, LineEditItemKey({ it }, courses), LineEditItemContentType(LineEditItemNoContentType, courses)) {
                        LineEditItemContent(courses, course)(this, it)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DietaryTags.ALL.forEach { o ->
                        val on = tags.any { DietaryTags.canonicalLabel(it) == o.label }
                        val p = dietaryTagPalette(o.label)
                        Surface(Modifier.clickable { tags = if (on) tags.filter { DietaryTags.canonicalLabel(it) != o.label } else tags + o.label },
                            shape = PosRadius.chipShape, color = if (on) p.container else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (on) p.content else MaterialTheme.colorScheme.onSurfaceVariant, border = BorderStroke(1.dp, p.border)) {
                            Text(o.emoji + " " + o.shortCode, Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                        }
                    }
                }
            }
        },
        confirmButton = { Button({ if (save(false)) onDismiss() else needAuth = true }) { Text(tr("Save")) } },
        dismissButton = { TextButton(onDismiss) { Text(tr("Cancel")) } })
    // Opened when Save is refused. Once the PIN is approved, the line is saved again with
    // authorization and the editor closes.
    if (needAuth) SupervisorAuthDialog(vm::authorizeDiscountOrComp, { needAuth = false; save(true); onDismiss() }) { needAuth = false }
}

@Composable
internal fun SupervisorAuthDialog(onAuthorize: suspend (String) -> Boolean, onAuthorized: () -> Unit, onDismiss: () -> Unit) {
    val pin = remember { mutableStateOf("") }
    // checking disables Apply while a PIN check is running. submitSupervisorPin is handed this
    // holder and error to reset or fill in.
    val checking = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The PIN is checked by the suspend onAuthorize on this dialog's own scope; both callers in
    // this file pass authorizeDiscountOrComp.
    val scope = rememberCoroutineScope()
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Supervisor PIN required for higher")) },
        text = {
            Column {
                Text(tr("Enter a manager PIN to authorize."))
                // Typing clears the previous error.
                OutlinedTextField(pin.value, { pin.value = it; error.value = "" }, label = { Text(tr("PIN")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button({ checking.value = true; scope.launch { submitSupervisorPin(onAuthorize, onAuthorized, pin.value, checking, error) } },
                enabled = !checking.value && pin.value.isNotBlank()) { Text(tr("Apply")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(tr("Cancel")) } })
}

@Composable
internal fun CouponDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    // Starts from the coupon already applied, so it can be edited or replaced.
    val code = remember { mutableStateOf(vm.couponCode.value) }
    val error = remember { mutableStateOf("") }
    // OrderDiscountApply is handed applyCoupon, the close callback and both state holders, and it
    // runs on this scope.
    val scope = rememberCoroutineScope()
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Apply Coupon")) },
        text = {
            Column {
                OutlinedTextField(code.value, { code.value = it; error.value = "" }, label = { Text(tr("Coupon code")) }, singleLine = true)
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { Button({ scope.launch { OrderDiscountApply(vm::applyCoupon, onDismiss, code, error).submit() } }) { Text(tr("Apply")) } },
        dismissButton = { TextButton(onDismiss) { Text(tr("Cancel")) } })
}

@Composable
internal fun OrderDiscountDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    var pct by remember { mutableStateOf("%.0f".format(vm.orderDiscountPct.value)) }
    // tipPct is stored as a fraction and edited as a percentage: 0.18 shows as "18", and "18" is
    // stored back as 0.18.
    var tip by remember { mutableStateOf("%.0f".format(vm.tipPct.value * 100)) }
    var needAuth by remember { mutableStateOf(false) }
    // The tip is set before the discount is tried, so it is applied even when the discount is
    // refused. The return value reports only whether the discount was accepted.
    fun apply(auth: Boolean): Boolean {
        vm.setTipPct((tip.toDoubleOrNull() ?: 0.0) / 100)
        return vm.setOrderDiscountPct(pct.toDoubleOrNull() ?: 0.0, auth)
    }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Order discount")) },
        text = {
            Column {
                OutlinedTextField(pct, { pct = it }, label = { Text(tr("Discount") + " %") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(tip, { tip = it }, label = { Text(tr("Tip") + " %") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
        },
        confirmButton = { Button({ if (apply(false)) onDismiss() else needAuth = true }) { Text(tr("Apply")) } },
        dismissButton = { TextButton(onDismiss) { Text(tr("Cancel")) } })
    // After approval, apply runs again with authorization, setting the same tip a second time.
    if (needAuth) SupervisorAuthDialog(vm::authorizeDiscountOrComp, { needAuth = false; apply(true); onDismiss() }) { needAuth = false }
}

@Composable
internal fun CustomerPickerDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    var q by remember { mutableStateOf("") }
    // Saved customers load once when the dialog opens.
    val all by produceState(emptyList<Customer>()) { value = vm.savedCustomers() }
    val current by vm.currentCustomer.collectAsState()
    val redeem by vm.redeemLoyaltyPoints.collectAsState()
    // Name and address match case-insensitively and phone by plain substring. A blank query lists
    // everyone.
    val list = all.filter { q.isBlank() || it.name.contains(q, true) || it.phone.contains(q) || it.address.contains(q, true) }
    // Save stores the currently attached customer and Clear detaches it; both close the dialog.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Saved customers")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The redeem checkbox appears only while a customer is attached. Its label shows
                // the redemption amount from settings with the customer's balance in brackets.
                current?.let { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(redeem, { vm.toggleRedeemLoyaltyPoints() })
                        Text(tr("Redeem # pts").replace("#", "${vm.settings.value.loyaltyRedeemPoints}") + " (${c.points})")
                    }
                }
                OutlinedTextField(q, { q = it }, label = { Text(tr("Search name, phone or address")) }, singleLine = true)
                if (list.isEmpty()) Text(tr("No saved customers yet."))
                LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Rows are keyed by phone number, and picking one attaches that customer and
                    // closes.
                    items(list.size, CustomerDialogItemKey({ it.phone }, list), CustomerDialogItemContentType({ null }, list)) {
                        CustomerDialogItemContent(list) { c -> vm.setCustomer(c); onDismiss() }(this, it)
                    }
                }
            }
        },
        confirmButton = { TextButton({ vm.saveCurrentCustomer(); onDismiss() }) { Text(tr("Save")) } },
        dismissButton = { TextButton({ vm.clearCustomer(); onDismiss() }) { Text(tr("Clear")) } })
}

@Composable
internal fun PayDialog(vm: PosViewModel, total: Double, tip: Double, onDismiss: () -> Unit) {
    val settings by vm.settings.collectAsState()
    val editing by vm.editingOrderId.collectAsState()
    var mode by remember { mutableStateOf(PaymentSplitMode.FULL) }
    var ways by remember { mutableStateOf(2) }
    // Defaults to the first configured method, or "Cash" when none are configured.
    var method by remember { mutableStateOf(settings.paymentMethods.firstOrNull() ?: "Cash") }
    var received by remember { mutableStateOf("") }
    var terminal by remember { mutableStateOf<List<Payment>?>(null) }
    var charged by remember { mutableStateOf(emptyList<Pair<Payment, TerminalTransactionResponse>>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Any method whose name contains "cash", in any letter case, counts as cash and shows the
    // received and change fields.
    val isCash = method.contains("cash", true)
    // Blank or unparsable received text counts as 0.
    val cash = received.toDoubleOrNull() ?: 0.0
    fun pay(payments: List<Payment>) {
        // TenderRules.check returns a message or null. When a message comes back, the dialog stays
        // open and shows it.
        error = TenderRules.check(total, true, payments)
        if (error != null) return
        // An order being edited is paid through payEditing; otherwise checkout is called with the
        // payments.
        if (editing != null) vm.payEditing(payments) else vm.checkout(payments)
        onDismiss()
    }
    // For an equal split, each share is total ÷ ways rounded to cents, and the last share takes
    // the remainder so the shares add up to the total; 10.00 over 3 gives 3.33, 3.33, 3.34. The
    // tip is split the same way, and a full-bill payment records cash received only for cash
    // methods.
    fun lines(m: String): List<Payment> = if (mode == PaymentSplitMode.EQUAL) {
        val share = Math.round(total / ways * 100) / 100.0
        val tipShare = Math.round(tip / ways * 100) / 100.0
        List(ways) { i -> Payment("", m, if (i == ways - 1) Math.round((total - share * (ways - 1)) * 100) / 100.0 else share,
            if (i == ways - 1) Math.round((tip - tipShare * (ways - 1)) * 100) / 100.0 else tipShare) }
    } else listOf(Payment("", m, total, tip, if (m.contains("cash", true)) cash else 0.0))
    // Pay sends non-cash methods to the terminal when it is enabled, storing the shares in
    // terminal. Cash, or any method while the terminal is off, is paid directly.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Payment") + " · " + formatUsd(total)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(PaymentSplitMode.FULL to "Full Bill", PaymentSplitMode.EQUAL to "Split Equally").forEach { (m, label) ->
                        FilterChip(mode == m, { mode = m }, { Text(tr(label)) })
                    }
                }
                if (mode == PaymentSplitMode.EQUAL) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // ways stays within SplitBillCalculator.MIN_WAYS..MAX_WAYS.
                    OutlinedButton({ ways = (ways - 1).coerceAtLeast(SplitBillCalculator.MIN_WAYS) }) { Text("−") }
                    Text(tr("Split into # checks").replace("#", "$ways"))
                    OutlinedButton({ ways = (ways + 1).coerceAtMost(SplitBillCalculator.MAX_WAYS) }) { Text("+") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    settings.paymentMethods.forEach { m -> FilterChip(method == m, { method = m; error = null }, { Text(tr(m)) }) }
                }
                // Received and change appear only for a cash full-bill payment. Change never goes
                // below 0: 20 received on 17.50 shows 2.50.
                if (isCash && mode == PaymentSplitMode.FULL) {
                    OutlinedTextField(received, { received = it; error = null }, label = { Text(tr("Received")) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    Text(tr("Change") + ": " + formatUsd((cash - total).coerceAtLeast(0.0)))
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button({ if (!isCash && settings.paymentTerminalEnabled) terminal = lines(method) else pay(lines(method)) }) { Text(tr("Pay")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(tr("Cancel")) } })
    // Each share is charged on the terminal in turn; the order is paid once every share is approved.
    terminal?.let { shares ->
        val share = shares[charged.size]
        // Keying on the approved count gives each share a fresh TerminalPaymentDialog rather than
        // reusing the previous share's state.
        key(charged.size) {
            // The editing order id, or "" for a new order, is sent as the invoice and reused for
            // voids.
            val invoice = vm.editingOrderId.value ?: ""
            // Each approval records the share with the terminal's description as the method,
            // falling back to the chosen one, plus any tip entered on the terminal. Once every
            // share is approved, the collected payments go through pay.
            TerminalPaymentDialog(share.amount, invoice, settings = settings,
                onApproved = { r ->
                    val done = charged + (share.copy(method = r.displayDescription.ifBlank { method }, tip = share.tip + r.tipAmount) to r)
                    if (done.size < shares.size) charged = done else { terminal = null; charged = emptyList(); pay(done.map { it.first }) }
                },
                onDismiss = {
                    // Cancelled after a later share: the shares the terminal already approved are voided.
                    val approved = charged
                    vm.viewModelScope.launch {
                        // Each void sends back the approval's auth and reference numbers and the
                        // share amount plus the terminal tip. The voids run on the view model's
                        // scope, so they continue after this dialog leaves composition, and
                        // terminal state resets without waiting for them.
                        approved.forEach { (p, r) ->
                            PaymentTerminalClient.processVoid(settings.paymentTerminalIp, settings.paymentTerminalPort,
                                TerminalType.fromId(settings.paymentTerminalType), TerminalVoidRequest(invoice, r.authCode, r.refNum, p.amount + r.tipAmount),
                                settings.paymentTerminalTimeoutSec, settings.paymentTerminalAuthKey, settings.paymentTerminalRegisterId)
                        }
                    }
                    terminal = null; charged = emptyList()
                })
        }
    }
}

/** Split by items: each cart line gets a check number; check 1 stays, the rest become open tickets. */
@Composable
internal fun SplitItemsDialog(vm: PosViewModel, cart: List<CartLine>, onDismiss: () -> Unit) {
    var ways by remember { mutableStateOf(2) }
    // Every line starts on check 1, and the assignments reset when the cart changes.
    val assign = remember(cart) { mutableStateListOf(*Array(cart.size) { 1 }) }
    // splitItems receives one check number per cart line, in cart order, together with the number
    // of checks.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(tr("Split by Items")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("Assign each item to a check. Check 1 stays on the original ticket; the rest become new open tickets. Tap the check number to change it."))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ ways = (ways - 1).coerceAtLeast(SplitBillCalculator.MIN_WAYS) }) { Text("−") }
                    Text(tr("Split into # checks").replace("#", "$ways"))
                    OutlinedButton({ ways = (ways + 1).coerceAtMost(SplitBillCalculator.MAX_WAYS) }) { Text("+") }
                }
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(cart.size) { i ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${cart[i].qty}× ${cart[i].item.name}", Modifier.weight(1f))
                            // Tapping cycles the number through 1..ways, so with 3 ways, 3 goes
                            // back to 1. A value left above ways after ways is lowered is shown
                            // and submitted capped at ways.
                            OutlinedButton({ assign[i] = assign[i] % ways + 1 }) { Text("#${assign[i].coerceAtMost(ways)}") }
                        }
                    }
                }
            }
        },
        confirmButton = { Button({ vm.splitItems(assign.map { it.coerceAtMost(ways) }, ways); onDismiss() }) { Text(tr("Split")) } },
        dismissButton = { TextButton(onDismiss) { Text(tr("Cancel")) } })
}

/**
 * The default onDone clears the view model's receipt, which removes the dialog when it is shown
 * from SaleScreen.
 */
@Composable
internal fun ReceiptDialog(vm: PosViewModel, r: Receipt, onDone: () -> Unit = vm::clearReceipt) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    fun print() {
        val s = vm.settings.value
        // With no selected printer, or a key parsePrinterKey cannot read, a toast is shown instead
        // of printing.
        val printer = parsePrinterKey(s.selectedPrinter) ?: return noPrinterToast(context)
        val dialect = dialectFor(s)
        // Settings are read at tap time. The ESC/POS bytes are built for the configured paper
        // width and dialect and sent from the dialog's coroutine scope.
        scope.launch { ReceiptPrintTask(context, printer, buildEscPosBytes(r, s, s.paperWidthMm, dialect), dialect).print() }
    }
    AlertDialog(onDismissRequest = onDone, title = { Text(tr("Receipt") + " #" + r.id) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                if (r.table.isNotBlank()) Text(tr("Table") + " " + r.table)
                // Comped lines show COMP instead of an amount, and other lines use the same (price
                // + modifier deltas) × qty as the cart.
                r.lines.forEach { l -> Row { Text("${l.qty}× ${l.item.name}", Modifier.weight(1f)); Text(if (l.comped) tr("COMP") else formatUsd(l.item.price * l.qty + l.modifiers.sumOf { it.priceDelta } * l.qty)) } }
                HorizontalDivider()
                Row { Text(tr("Subtotal"), Modifier.weight(1f)); Text(formatUsd(r.subtotal)) }
                if (r.discount + r.lineDiscount > 0) Row { Text(tr("Discount") + " " + r.couponCode, Modifier.weight(1f)); Text("-" + formatUsd(r.discount + r.lineDiscount)) }
                if (r.tax > 0) Row { Text(tr("Tax"), Modifier.weight(1f)); Text(formatUsd(r.tax)) }
                // Tip and gratuity are combined into a single Tip row here.
                if (r.tip + r.gratuity > 0) Row { Text(tr("Tip"), Modifier.weight(1f)); Text(formatUsd(r.tip + r.gratuity)) }
                Row { Text(tr("Total"), Modifier.weight(1f)); Text(formatUsd(r.total)) }
                if (r.paymentMethod.isNotBlank()) Text(r.paymentMethod)
                if (r.change > 0) Row { Text(tr("Change Due"), Modifier.weight(1f)); Text(formatUsd(r.change)) }
            }
        },
        confirmButton = { Button(onDone) { Text(tr("Done")) } },
        dismissButton = { TextButton(::print) { Text(tr("Print")) } })
}
