/*
 * Draws the body of a shift card as one row: a left column with shift number, date and counted
 * cash, then an over/short label, then a report button. The button launches on the caller's scope
 * and writes the built report into shiftReportToShow. The caller watches that state to show the
 * report, so this composable holds no state of its own.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.ShiftReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A past shift's card body: number, close time, who opened and closed it, over/short, and its report. */
@Composable
fun ShiftCardContent(
    shift: DrawerShift,
    dateStr: String,
    diff: Double,
    scope: CoroutineScope,
    repo: PosRepository,
    shiftReportToShow: MutableState<ShiftReport?>,
) {
    Row(Modifier.fillMaxWidth().padding(PosSpace.md), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tr("Shift #") + shift.id + " · " + dateStr, fontWeight = FontWeight.Bold)
            Text("${shift.openedBy} → ${shift.closedBy} · ${tr("Counted Cash")} ${formatUsd(shift.actualCash)}",
                style = MaterialTheme.typography.bodySmall)
        }
        // A half-cent band absorbs floating-point noise: diff 0.004 reads Balanced, 0.01 reads
        // OVER and -0.01 reads SHORT in the error colour.
        Text(
            when { diff > 0.005 -> tr("OVER"); diff < -0.005 -> tr("SHORT"); else -> tr("Balanced") } + " " + formatUsd(diff),
            color = if (diff < -0.005) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
        // The report is built inside the launched coroutine and only then written to the shared
        // state.
        TextButton(onClick = { scope.launch { shiftReportToShow.value = ActiveReportAction(repo, shift)() } }) {
            Text(tr("Shift Report"))
        }
    }
}
