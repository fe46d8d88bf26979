/*
 * Staff timecards dialog opened from the Users screen: a staff filter, a per-staff summary with
 * End Shift for those on the clock, and the shift log. Tapping a shift edits its notes (or clocks
 * it out when active), Delete removes it after a confirmation, and + Timecard records a manual
 * shift. The lists reload whenever the view model's timecardsVersion moves.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.StaffTimecardSummary
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User
import kotlinx.coroutines.launch

/**
 * Four pieces of state decide which dialog is on screen. editTarget and deleteTarget hold the
 * shift being acted on, showAddDialog opens manual entry, and clearing any of them closes its
 * dialog. The view model's timecardsVersion and the staff filter are the keys that reload the
 * shift list.
 */
@Composable
fun StaffTimecardsDialog(vm: PosViewModel, repo: PosRepository, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val version by vm.timecardsVersion.collectAsState()
    // Empty means no staff filter; a chip sets it to that user's username.
    val selectedUserId = remember { mutableStateOf("") }
    val editTarget = remember { mutableStateOf<Timecard?>(null) }
    val editNotes = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<Timecard?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    // Users load once, when the dialog enters composition.
    val users by produceState(emptyList<User>()) { value = loadAllUsers(repo) }
    // Either key restarts the loader, so a change of filter or of timecardsVersion replaces cards.
    // Until the first load finishes, the list is empty.
    val cards by produceState(emptyList<Timecard>(), version, selectedUserId.value) {
        value = loadTimecards(repo, null, selectedUserId)
    }
    // Rebuilt from the loaded cards on each recomposition and grouped by userId in order of first
    // appearance. The name comes from the first card, hours are the sum of durationHours, and
    // activeTimecard is the first active card. Example: cards of 2.0 h and 3.5 h for one user give
    // a row of 2 shifts and 5.50 h.
    val summaries = cards.groupBy { it.userId }.map { (id, list) ->
        StaffTimecardSummary(id, list.first().userName, list.size, list.sumOf { it.durationHours() }, list.firstOrNull { it.isActive })
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Close")) } },
        dismissButton = { TextButton(onClick = { showAddDialog.value = true }) { Text(tr("+ Timecard")) } },
        title = { Text(tr("Staff Timecards")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // All Staff shows as selected whenever the filter is blank.
                    FilterChip(selectedUserId.value.isBlank(), { selectedUserId.value = "" }, label = { Text(tr("All Staff")) })
                    users.forEach { u ->
                        FilterChip(selectedUserId.value == u.username, { selectedUserId.value = u.username }, label = { Text(u.displayName) })
                    }
                }
                Text(tr("Staff Summary"), fontWeight = FontWeight.Bold)
                summaries.forEach { s ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${s.userName} · ${s.shiftsCount} ${tr("Total Shifts")} · ${"%.2f".format(s.totalHours)} h", Modifier.weight(1f))
                        // End Shift appears only for staff with an active card.
                        if (s.activeTimecard != null) {
                            TextButton(onClick = { scope.launch { clockOutStaffSummary(vm, s, context) } }) { Text(tr("End Shift")) }
                        }
                    }
                }
                Text(tr("Detailed Shift Logs"), fontWeight = FontWeight.Bold)
                // Also shows before the first load returns, since cards starts empty.
                if (cards.isEmpty()) Text(tr("No timecards recorded for this period"))
                cards.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().clickable { editNotes.value = t.notes; editTarget.value = t },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("${t.userName} · ${tr(if (t.isActive) "ACTIVE" else "COMPLETED")} · ${"%.2f".format(t.durationHours())} h")
                            Text(
                                "${tr("In")} ${vm.formatTime(t.clockIn)}" +
                                    (if (t.isActive) "" else " · ${tr("Out")} ${vm.formatTime(t.clockOut)}") +
                                    (if (t.notes.isBlank()) "" else " · ${t.notes}"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        TextButton(onClick = { deleteTarget.value = t }) { Text(tr("Delete")) }
                    }
                }
            }
        },
    )

    // The edit and delete dialogs stack on top of the main dialog while their target is non-null.
    // Clearing the target removes them.
    editTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = { editTarget.value = null },
            confirmButton = { TextButton(onClick = { scope.launch { saveEditedTimecard(vm, t, editNotes, editTarget) } }) { Text(tr("Save")) } },
            dismissButton = {
                Row {
                    // Clocking out is offered only for a shift that is still running.
                    if (t.isActive) {
                        TextButton(onClick = { scope.launch { clockOutWithNotes(vm, t, editNotes, editTarget) } }) { Text(tr("Clock Out Now")) }
                    }
                    TextButton(onClick = { editTarget.value = null }) { Text(tr("Cancel")) }
                }
            },
            title = { Text(tr("Edit Timecard")) },
            text = {
                OutlinedTextField(editNotes.value, { editNotes.value = it }, label = { Text(tr("Notes / Reason")) })
            },
        )
    }

    // The row button only stores the target; the delete itself runs from this confirmation.
    deleteTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = { TextButton(onClick = { scope.launch { deleteStaffTimecard(vm, t, deleteTarget) } }) { Text(tr("Delete")) } },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text(tr("Cancel")) } },
            title = { Text(tr("Delete Timecard")) },
            text = { Text(tr("Are you sure you want to delete this shift record?")) },
        )
    }

    if (showAddDialog.value) {
        // These states are remembered inside the if block, so closing the dialog drops them. The
        // next opening starts with no employee, hours or notes.
        val user = remember { mutableStateOf<User?>(null) }
        val hours = remember { mutableStateOf("") }
        val manualNotes = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val h = hours.value.toDoubleOrNull()
                    val u = user.value
                    when {
                        // Checks run in order, so a missing employee is reported before bad hours.
                        // Hours must parse and be above zero: "5.5" passes, while "0", "-2" and
                        // "abc" set the error.
                        u == null -> error.value = "Please select an employee"
                        h == null || h <= 0.0 -> error.value = "Please enter valid hours"
                        else -> scope.launch { saveManualTimecard(h, vm, u, manualNotes, showAddDialog) }
                    }
                }) { Text(tr("Save")) }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text(tr("Cancel")) } },
            title = { Text(tr("Add Manual Timecard")) },
            text = {
                Column {
                    Text(tr("Select Employee"))
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // Selection compares User values, so the chip equal to the stored user
                        // shows as selected.
                        users.forEach { u -> FilterChip(user.value == u, { user.value = u }, label = { Text(u.displayName) }) }
                    }
                    OutlinedTextField(hours.value, { hours.value = it }, label = { Text(tr("Hours Worked (e.g. 5.5)")) }, singleLine = true)
                    OutlinedTextField(manualNotes.value, { manualNotes.value = it }, label = { Text(tr("Notes / Reason")) })
                    // The error is stored as an English key and translated only when shown.
                    if (error.value.isNotEmpty()) Text(tr(error.value), color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
}
