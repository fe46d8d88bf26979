/*
 * Draws the floor plan as one lazy list grouped by section and routes every change through the
 * view model. Tables and sections reload from the repository whenever the table version, the
 * section version or the TablesRefresh version changes. Four nullable state holders drive the
 * dialogs. selected opens the table options, and editing opens TableDialog, where a blank name
 * means add. sectionEdit opens the section name dialog, where an empty name means new, and picking
 * holds a source table plus a merge flag for the transfer or merge picker. The options dialog
 * hands off by setting the next holder and clearing selected, and each dialog clears its own
 * holder when it closes.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.restaurantpos.data.RestaurantTable
import com.example.restaurantpos.service.TablesRefresh

/** The floor: sections and their tables (add, edit, free, remove, transfer, merge). */
@Composable
fun FloorScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    val tablesVersion by vm.tablesVersion.collectAsState()
    val sectionsVersion by vm.sectionsVersion.collectAsState()
    val refresh by TablesRefresh.version.collectAsState()
    // Tables depend on all three versions because renaming or deleting a section can change a
    // table's section.
    val tables by produceState(emptyList<RestaurantTable>(), tablesVersion, sectionsVersion, refresh) { value = vm.getRepo().getTables() }
    val sections by produceState(emptyList<String>(), sectionsVersion, refresh) { value = vm.getRepo().getSections() }
    // Stored sections come first, then any section that only a table names, without duplicates.
    // For example, sections [Main, Patio] and a table in "Bar" give [Main, Patio, Bar].
    val shown = (sections + tables.map { it.section }).distinct()
    var selected by remember { mutableStateOf<RestaurantTable?>(null) }
    var editing by remember { mutableStateOf<RestaurantTable?>(null) }
    // The section being renamed; "" for a new one.
    var sectionEdit by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf<Pair<RestaurantTable, Boolean>?>(null) }

    Column(Modifier.fillMaxSize().padding(PosSpace.lg), verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            Text(tr("Table Floor"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // A new table has a blank name, which TableDialog reads as add mode, 2 seats and
            // status "free". It goes in the first shown section, or "Ungrouped" if there are none.
            Button(onClick = { editing = RestaurantTable("", 2, "free", shown.firstOrNull() ?: "Ungrouped") }) { Text(tr("+ Table")) }
            OutlinedButton(onClick = { sectionEdit = "" }) { Text(tr("New section")) }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
            shown.forEach { section ->
                val inSection = tables.filter { it.section == section }
                item {
                    Row(Modifier.fillMaxWidth().padding(top = PosSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                        Text(section, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(tr("${inSection.size} tables"), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { sectionEdit = section }) { Text(tr("Rename section")) }
                        // Delete is offered only for a section with no tables in it.
                        TextButton(onClick = { vm.deleteSection(section) }, enabled = inSection.isEmpty()) { Text(tr("Delete")) }
                    }
                }
                // Table names are the item keys across the whole list, so every name must be
                // unique in every section.
                items(inSection, key = { it.name }) { t ->
                    Card(Modifier.fillMaxWidth().clickable { selected = t }) {
                        Text("${t.name} · ${tr("${t.seats} seats")} · ${tr(t.status)}", modifier = Modifier.padding(PosSpace.md))
                    }
                }
            }
        }
    }

    selected?.let { t ->
        val free = t.status == "free"
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("${tr("Table Options")} · ${t.name}") },
            text = {
                Column {
                    Text(tr(if (free) "Free table. You can edit or remove it entirely." else "Table is currently occupied."))
                    TextButton(onClick = { editing = t; selected = null }) { Text(tr("Edit")) }
                    // Freeing, transferring and merging are offered only for occupied tables; Edit
                    // and Remove appear for every table.
                    if (!free) {
                        TextButton(onClick = { vm.freeTable(t.name); selected = null }) { Text(tr("Free Table")) }
                        TextButton(onClick = { picking = t to false; selected = null }) { Text(tr("Transfer Table")) }
                        TextButton(onClick = { picking = t to true; selected = null }) { Text(tr("Merge Tables")) }
                    }
                    TextButton(onClick = { vm.removeTable(t.name); selected = null }) { Text(tr("Remove"), color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = { selected = null }) { Text(tr("Cancel")) } },
        )
    }
    // TableDialog receives the shown sections as its choices and clears editing when it closes.
    editing?.let { t -> TableDialog(vm, t, shown) { editing = null } }
    sectionEdit?.let { old ->
        var name by remember(old) { mutableStateOf(old) }
        AlertDialog(
            onDismissRequest = { sectionEdit = null },
            title = { Text(tr(if (old.isEmpty()) "New section" else "Rename section")) },
            text = { OutlinedTextField(name, { name = it }, label = { Text(tr("New section name")) }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    if (old.isEmpty()) vm.addSection(name.trim()) else vm.renameSection(old, name.trim())
                    sectionEdit = null
                }) { Text(tr("Save")) }
            },
            dismissButton = { TextButton(onClick = { sectionEdit = null }) { Text(tr("Cancel")) } },
        )
    }
    picking?.let { (from, merge) ->
        // Open orders move to any other table; a merge goes into another occupied table.
        val targets = tables.filter { it.name != from.name && (!merge || it.status != "free") }
        AlertDialog(
            onDismissRequest = { picking = null },
            title = { Text(tr(if (merge) "Select table to merge with" else "Select destination table")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (targets.isEmpty()) Text(tr(if (merge) "No occupied tables available." else "No tables available."))
                    targets.forEach { to ->
                        TextButton(onClick = {
                            if (merge) vm.mergeTables(from.name, to.name) else vm.transferTable(from.name, to.name)
                            picking = null
                        }) { Text("${to.name} · ${tr(to.status)}") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picking = null }) { Text(tr("Cancel")) } },
        )
    }
}

/** Adds a table (blank name) or edits one: name, seats and section. */
@Composable
private fun TableDialog(vm: PosViewModel, table: RestaurantTable, sections: List<String>, onDismiss: () -> Unit) {
    // These fields are remembered without a key and start from the table passed in; a blank table
    // name marks add mode.
    var name by remember { mutableStateOf(table.name) }
    var seats by remember { mutableStateOf(table.seats.toString()) }
    var section by remember { mutableStateOf(table.section) }
    // Save needs a non-blank name and seats that parse as an Int, so seats.toInt() cannot throw,
    // though 0 or negative values pass. Add mode creates a table; otherwise the table is edited by
    // its old name, with the new name trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(if (table.name.isEmpty()) "+ Table" else "Edit")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                OutlinedTextField(name, { name = it }, label = { Text(tr("Table name (e.g. T9, Patio1)")) }, singleLine = true)
                OutlinedTextField(seats, { seats = it }, label = { Text(tr("Seats")) }, singleLine = true)
                Text(tr("Section"))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                    // If the table's section isn't among the choices, for example "Ungrouped" when
                    // no sections exist, no chip is selected but that value is still saved.
                    sections.forEach { s -> FilterChip(section == s, { section = s }, { Text(s) }) }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank() && seats.toIntOrNull() != null, onClick = {
                val n = seats.toInt()
                if (table.name.isEmpty()) vm.addTable(name.trim(), n, section) else vm.editTable(table.name, name.trim(), n, section)
                onDismiss()
            }) { Text(tr("Save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancel")) } },
    )
}
