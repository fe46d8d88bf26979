/*
 * Renders the category list for a menu editor: each category becomes a card with its name, item
 * count and resolved kitchen printer, plus actions to rename, delete or reroute it.
 * CategoryItemContent resolves the printer for each row and hands everything to
 * CategoryCardContent. Every card shares the same MutableState holders, so setting editingCat or
 * routingCat to one name selects exactly one category at a time. The callbacks report intent
 * upward and change no data here.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.restaurantpos.data.KitchenPrinterStation
import com.example.restaurantpos.data.PosSettings
import kotlinx.coroutines.CoroutineScope

private val Teal = Color(0xFF00897B)
private val RedDanger = Color(0xFFD32F2F)
private val PosSubtle = Color(0xFF8A7A68)
private val WarmDark = Color(0xFF211A14)

//  ── Category card with edit + delete ──────────────────────────────────────────
private fun LazyListScope.CategoryItemContent(
    items: List<String>,
    settings: State<PosSettings>,
    coroutineScope: CoroutineScope,
    onRenameCategory: (String, String, String) -> Unit,
    onRequestDeleteCategory: (String) -> Unit,
    editingCat: MutableState<String?>,
    editText: MutableState<String>,
    err: MutableState<String?>,
    itemCounts: Map<String, Int>,
    routingCat: MutableState<String?>,
) {
    // Per category: its item count, rename/delete actions and routing to a
    // kitchen station (printer).
    items(items) { category ->
        val printerId = settings.value.categoryPrinters[category]
        // printerId is null when the category has no mapping, and a mapped id that matches no
        // current station also leaves printer null, so both cases fall back to the default label
        // below.
        val printer = settings.value.kitchenStations.firstOrNull { it.id == printerId }
        val printerName = printer?.name ?: tr("Default (Main Printer)")
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = PosRadius.cardShape,
            border = BorderStroke(1.dp, posHairlineColor()),
        ) {
            CategoryCardContent(
                category = category,
                coroutineScope = coroutineScope,
                onRenameCategory = onRenameCategory,
                onRequestDeleteCategory = onRequestDeleteCategory,
                editingCat = editingCat,
                editText = editText,
                err = err,
                itemCounts = itemCounts,
                printer = printer,
                routingCat = routingCat,
                printerName = printerName,
            )
        }
    }
}

/**
 * Chooses between the inline rename row and the normal card body by comparing the shared
 * editingCat with this card's category; while one card is editing, every other card keeps its
 * normal body.
 */
@Composable
private fun CategoryCardContent(
    category: String,
    coroutineScope: CoroutineScope,
    onRenameCategory: (String, String, String) -> Unit,
    onRequestDeleteCategory: (String) -> Unit,
    editingCat: MutableState<String?>,
    editText: MutableState<String>,
    err: MutableState<String?>,
    itemCounts: Map<String, Int>,
    printer: KitchenPrinterStation?,
    routingCat: MutableState<String?>,
    printerName: String,
) {
    when {
        editingCat.value == category -> {
            // Inline rename edit
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Typing clears err, so a stale validation message goes away as soon as the text
                // changes.
                OutlinedTextField(
                    value = editText.value, onValueChange = { editText.value = it; err.value = null },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Teal, focusedLabelColor = Teal),
                    modifier = Modifier.weight(1f))
                // Confirm trims the text first. Editing DRINKS with " drinks " gives drinks, which
                // matches case-insensitively, so edit mode just closes. Entering "desserts"
                // instead calls onRenameCategory("DRINKS", "DESSERTS", ""). That branch leaves
                // editingCat set, so the card stays in edit mode after a real rename until
                // something else resets it.
                IconButton(onClick = {
                    val n = editText.value.trim()
                    when {
                        n.isEmpty() -> err.value = "Cannot be empty."
                        n.equals(category, true) -> editingCat.value = null
                        else -> onRenameCategory(category, n.uppercase(), "")
                    }
                }) { Icon(Icons.Default.Check, null, tint = Teal) }
                // Cancel only clears editingCat; editText and err keep their values until the next
                // edit starts.
                IconButton(onClick = { editingCat.value = null }) { Icon(Icons.Default.Close, null) }
            }
        }
        else -> {
            Column(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 6.dp, end = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(category, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = WarmDark)
                        Spacer(Modifier.height(2.dp))
                        // A category missing from itemCounts shows a count of 0 rather than
                        // failing.
                        Text("${itemCounts[category] ?: 0} ${tr("items")} · $printerName",
                            fontSize = 11.sp, color = PosSubtle)
                    }
                    // editText and err are shared across cards, so both are reset for this
                    // category before editingCat switches this card into edit mode.
                    IconButton(onClick = { editText.value = category; err.value = null; editingCat.value = category }) {
                        Icon(Icons.Default.Edit, tr("Rename"), tint = Teal)
                    }
                    // Only reports the request; this card removes nothing.
                    IconButton(onClick = { onRequestDeleteCategory(category) }) {
                        Icon(Icons.Default.Delete, tr("Delete Category"), tint = RedDanger)
                    }
                }
                // Setting routingCat names the category whose printer choice should be edited; the
                // choice itself is not made here.
                TextButton(onClick = { routingCat.value = category }, contentPadding = PaddingValues(0.dp)) {
                    Icon(Icons.Default.Print, null, tint = PosSubtle, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    // The wording follows the resolved printer, so a category mapped to a station
                    // that no longer exists still reads as not yet routed.
                    Text(if (printer == null) "Route to a kitchen printer…" else "Change printer…",
                        fontSize = 11.sp, color = PosSubtle)
                }
            }
        }
    }
}
