/*
 * Lists saved customers, reloading them whenever vm.customersVersion changes and filtering them in
 * memory with a search box. Row actions feed three state holders: editing opens the edit dialog,
 * pendingDelete opens the delete confirmation, and pending holds an import plan that awaits
 * confirmation. Importing takes two steps. The picked text file goes to importCustomersFile
 * together with pending and working, and only the confirmation dialog calls runCustomerImport.
 * While working is true, both import buttons are disabled.
 */
package com.example.restaurantpos.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.CustomerImportPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Saved customers: search, edit (name, address, points), delete, and CSV import. */
@Composable
fun CustomersScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val version by vm.customersVersion.collectAsState()
    // The list starts empty and is replaced each time the customers version changes.
    val all by produceState(emptyList<Customer>(), version) { value = vm.savedCustomers() }
    var query by remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Customer?>(null) }
    val pendingDelete = remember { mutableStateOf<Customer?>(null) }
    val pending = remember { mutableStateOf<CustomerImportPlan?>(null) }
    val working = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            working.value = true
            // Launched explicitly on Dispatchers.Main with the state holders the parser fills.
            scope.launch(Dispatchers.Main) { importCustomersFile(context, uri, pending, working) }
        }
    }
    val q = query.trim()
    // The query is trimmed, then matched case-insensitively as a substring of the name, phone or
    // address. For example, "555" matches any phone containing it, and a blank query shows
    // everyone.
    val shown = all.filter { c -> q.isEmpty() || listOf(c.name, c.phone, c.address).any { it.contains(q, ignoreCase = true) } }
    // Built from the filtered list, so row indexes refer to shown, not all.
    val row = CustomerListItem(shown, editing, pendingDelete)

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Customers"), Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onClick = { launcher.launch(arrayOf("text/*")) }, enabled = !working.value) { Text(tr("Import Customers")) }
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(tr("Search name, phone or address")) }, singleLine = true)
        // This checks all, not shown, so a search with no matches gives an empty list with no
        // message.
        if (all.isEmpty()) Text(tr("No saved customers yet."))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(shown.size) { row(this, it) }
        }
    }

    // The fields are remembered with the customer as key, so editing a different customer starts
    // from that customer's values. The phone is only shown as the title and is kept unchanged by
    // copy.
    editing.value?.let { c ->
        var name by remember(c) { mutableStateOf(c.name) }
        var address by remember(c) { mutableStateOf(c.address) }
        var points by remember(c) { mutableStateOf(c.points.toString()) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Name and address are saved first, then points are set through the view
                        // model by phone. A blank points field, or a digit string too long for an
                        // Int, makes toIntOrNull return null, which keeps the old points.
                        vm.repo.saveCustomer(c.copy(name = name.trim(), address = address.trim()))
                        vm.updateCustomerPoints(c.phone, points.toIntOrNull() ?: c.points)
                        editing.value = null
                    }
                }) { Text(tr("Save")) }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text(tr("Cancel")) } },
            title = { Text(c.phone) },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text(tr("Customer name")) }, singleLine = true)
                    OutlinedTextField(address, { address = it }, label = { Text(tr("Address")) })
                    // Non-digits are dropped as they are typed, so "1,200" becomes "1200" and
                    // negative points can't be entered.
                    OutlinedTextField(points, { points = it.filter(Char::isDigit) }, label = { Text(tr("Loyalty Points")) }, singleLine = true)
                }
            },
        )
    }

    pendingDelete.value?.let { c ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = { TextButton(onClick = { vm.deleteCustomer(c.phone); pendingDelete.value = null }) { Text(tr("Delete")) } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text(tr("Cancel")) } },
            title = { Text(tr("Delete customer?")) },
            text = { Text("${c.name} ${c.phone}") },
        )
    }

    // Shows the plan's counts, and Import stays disabled while working is set.
    pending.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = {
                TextButton(onClick = {
                    working.value = true
                    scope.launch(Dispatchers.Main) { runCustomerImport(vm, context, plan, pending, working) }
                }, enabled = !working.value) { Text(tr("Import")) }
            },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text(tr("Cancel")) } },
            title = { Text(tr("Import Customers")) },
            text = { Text(tr("Will import ${plan.customers.size} customers, ${plan.skippedNoPhone} without phone will be skipped. Continue?")) },
        )
    }
}

/** One customer row: name, phone, address, points, and Edit / Delete. */
@Composable
internal fun CustomerCardContent(c: Customer, editing: MutableState<Customer?>, pendingDelete: MutableState<Customer?>) {
    // A blank name shows "No name". Phone and address are joined with " · " with blanks skipped,
    // so a phone with no address shows the phone alone.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(c.name.ifBlank { tr("No name") }, fontWeight = FontWeight.SemiBold)
            Text(listOf(c.phone, c.address).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
        CustomerPointsLabel(c)
        TextButton(onClick = EditCustomerAction(c, editing)) { Text(tr("Edit")) }
        TextButton(onClick = DeleteCustomerAction(c, pendingDelete)) { Text(tr("Delete")) }
    }
}
