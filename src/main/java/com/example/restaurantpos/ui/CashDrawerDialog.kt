/*
 * Runs the cash drawer dialog. It shows the active shift from vm.currentShift, or an Open Shift
 * button when there is none, and lists past shifts, which reload whenever vm.shiftsVersion
 * changes. Each drawer operation (open, paid in, paid out, blind close) has one CashAmountDialog
 * gated by its own show flag. Its confirm callback launches the matching action object on the
 * composition scope and passes that flag along. shiftReportToShow is set by the active Shift
 * Report button and is also passed to the past-shift rows and to BlindCloseAction. Whenever it
 * holds a report, ShiftReportDialog opens, and closing that dialog sets it back to null.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.ShiftReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cash Drawer & Shifts: open a shift, paid in / out, blind close, past shifts and their reports. */
@Composable
fun CashDrawerDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State rather than delegated, because the paid in, paid out and blind close actions
    // receive the State object itself.
    val currentShift = vm.currentShift.collectAsState()
    val version by vm.shiftsVersion.collectAsState()
    // produceState is keyed on shiftsVersion, so each version bump reloads the past shifts from
    // the repository. The list starts empty until the first load finishes.
    val past by produceState(emptyList<DrawerShift>(), version) { value = loadCashDrawerPastShifts(vm.repo) }
    val shiftReportToShow = remember { mutableStateOf<ShiftReport?>(null) }
    val showOpenShiftDialog = remember { mutableStateOf(false) }
    val showPaidInDialog = remember { mutableStateOf(false) }
    val showPaidOutDialog = remember { mutableStateOf(false) }
    val showBlindCloseDialog = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Cash Drawer & Shifts")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
                // Read once per composition, so the whole block switches between the open-shift
                // and active-shift layouts from the same value.
                val shift = currentShift.value
                if (shift == null) {
                    Text(tr("No active shift"))
                    Button(onClick = { showOpenShiftDialog.value = true }) { Text(tr("Open Shift")) }
                } else {
                    Text(tr("Active Shift") + " · " + tr("Shift #") + shift.id, fontWeight = FontWeight.Bold)
                    Text("${shift.openedBy} · ${tr("Starting Float")} ${formatUsd(shift.startingCash)}")
                    Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                        OutlinedButton(onClick = { showPaidInDialog.value = true }) { Text(tr("Paid In")) }
                        OutlinedButton(onClick = { showPaidOutDialog.value = true }) { Text(tr("Paid Out")) }
                        // The report is computed in a coroutine and stored in shiftReportToShow,
                        // which opens ShiftReportDialog below.
                        OutlinedButton(onClick = { scope.launch { shiftReportToShow.value = ActiveReportAction(vm.repo, shift)() } }) {
                            Text(tr("Shift Report"))
                        }
                    }
                    Button(onClick = { showBlindCloseDialog.value = true }) { Text(tr("End Shift & Blind Close")) }
                }
                Text(tr("Past Shifts"), fontWeight = FontWeight.Bold)
                LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                    // Built from the same past list that supplies the item count, then invoked for
                    // each index inside the lazy item scope.
                    val content = ShiftItemContent(past, scope, vm.repo, shiftReportToShow)
                    items(past.size) { with(content) { invoke(it) } }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Close")) } },
    )
    // Confirming doesn't close these dialogs, because CashAmountDialog only clears its show flag
    // on dismiss or Cancel; each action receives the flag instead.
    if (showOpenShiftDialog.value) CashAmountDialog(tr("Open Shift"), tr("Starting Float"), tr("Notes"), showOpenShiftDialog) { amt, text ->
        scope.launch { OpenShiftAction(vm, amt, text, showOpenShiftDialog)() }
    }
    if (showPaidInDialog.value) CashAmountDialog(tr("Paid In"), tr("Enter transaction amount"), tr("Reason"), showPaidInDialog) { amt, text ->
        scope.launch { PaidInAction(vm, amt, text, currentShift, showPaidInDialog)() }
    }
    if (showPaidOutDialog.value) CashAmountDialog(tr("Paid Out"), tr("Enter transaction amount"), tr("Reason"), showPaidOutDialog) { amt, text ->
        scope.launch { PaidOutAction(vm, amt, text, currentShift, showPaidOutDialog)() }
    }
    if (showBlindCloseDialog.value) CashAmountDialog(tr("End Shift & Blind Close"), tr("Actual Cash Counted"), tr("Notes"), showBlindCloseDialog) { amt, text ->
        scope.launch { BlindCloseAction(vm, amt, text, currentShift, showBlindCloseDialog, shiftReportToShow)() }
    }
    shiftReportToShow.value?.let { report ->
        ShiftReportDialog(report, vm.settings.value, context, scope) { shiftReportToShow.value = null }
    }
}

/** An amount and a note, confirmed together. */
@Composable
private fun CashAmountDialog(title: String, amountLabel: String, noteLabel: String, show: MutableState<Boolean>, onConfirm: (Double, String) -> Unit) {
    // These fields are remembered without a key. Each dialog leaves composition whenever its show
    // flag is false, so every opening starts with empty fields.
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // OK is enabled only while the amount parses as a Double, so the 0.0 fallback is never reached
    // through the button. For example, "12.50" gives 12.5, "12,50" or an empty field disables OK,
    // and "-5" parses and is accepted.
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
                OutlinedTextField(amount, { amount = it }, label = { Text(amountLabel) }, singleLine = true)
                OutlinedTextField(note, { note = it }, label = { Text(noteLabel) }, singleLine = true)
            }
        },
        confirmButton = { Button(onClick = { onConfirm(amount.toDoubleOrNull() ?: 0.0, note) }, enabled = amount.toDoubleOrNull() != null) { Text(tr("OK")) } },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(tr("Cancel")) } },
    )
}

/**
 * Shows a read-only ShiftReport. Print hands printShiftReportTicket and a builder to
 * printOnSelectedPrinter, and the builder forwards the argument it receives to
 * buildShiftReportEscPosBytes along with the settings' paper width.
 */
@Composable
private fun ShiftReportDialog(report: ShiftReport, settings: PosSettings, context: Context, scope: CoroutineScope, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Shift Report") + " · " + tr("Shift #") + report.shift.id) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // The fixed labels are translated with tr. The nonCashTotals pairs are then
                // appended with their labels unchanged, and every row shows its value through
                // formatUsd.
                listOf(
                    "Starting Float" to report.shift.startingCash, "Cash Sales" to report.cashSales, "Cash Refunds" to report.cashRefunds,
                    "Paid In" to report.paidIn, "Paid Out" to report.paidOut, "Expected Cash" to report.expectedCash,
                    "Counted Cash" to report.actualCash, "Difference" to report.difference,
                ).map { (k, v) -> tr(k) to v }.plus(report.nonCashTotals).forEach { (label, v) ->
                    Row(Modifier.fillMaxWidth()) { Text(label, Modifier.weight(1f)); Text(formatUsd(v)) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                printOnSelectedPrinter(context, scope, settings, ::printShiftReportTicket) { buildShiftReportEscPosBytes(report, settings, settings.paperWidthMm, it) }
            }) { Text(tr("Print")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Close")) } },
    )
}
