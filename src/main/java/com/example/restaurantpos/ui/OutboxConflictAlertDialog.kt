/*
 * Shows a blocking alert for offline orders whose tables were occupied on the host, based on the
 * conflict list in OfflineOutboxSync's shared UI state. Composing it starts one refresh, and the
 * dialog then appears whenever that list is non-empty. Dismissing the dialog and pressing the
 * button both pass every notice to acknowledgeAll at once.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.net.OfflineOutboxSync
import androidx.compose.runtime.collectAsState

@Composable
fun OutboxConflictAlertDialog() {
    val context = LocalContext.current
    val uiState by OfflineOutboxSync.uiState.collectAsState()

    // Keyed on Unit, so the refresh runs once when the composable enters composition, not on each
    // recomposition caused by state updates.
    LaunchedEffect(Unit) {
        OfflineOutboxSync.ensureRefreshed(context)
    }

    // For an empty list this returns early and draws nothing; the dialog shows again as soon as
    // the collected state holds conflicts.
    if (uiState.conflicts.isEmpty()) return

    AlertDialog(
        modifier = Modifier.testTag("outbox_conflict_dialog"),
        onDismissRequest = { OfflineOutboxSync.acknowledgeAll(context) },
        title = { Text(tr("Offline order reroute")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    tr("These tickets were rerouted or preserved because their tables were occupied on the host."),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each notice gives a bold line with the order id and original table, then its
                // reason line, and a third line only when there is a reroute target.
                uiState.conflicts.forEach { notice ->
                    Text("${tr("Order")} ${notice.orderId} · ${tr("Original table")} ${notice.originalTable}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text(conflictReasonText(notice.reason), style = MaterialTheme.typography.bodySmall)
                    // A blank or whitespace-only reroutedTo leaves out the target line; a
                    // non-blank value goes through tr like any other label.
                    if (notice.reroutedTo.isNotBlank()) {
                        Text("${tr("Rerouted to")} ${tr(notice.reroutedTo)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("outbox_conflict_acknowledge"),
                onClick = { OfflineOutboxSync.acknowledgeAll(context) },
            ) {
                Text(tr("Acknowledge"))
            }
        },
    )
}

/**
 * Matching on the reason code is exact and case-sensitive, and any code not listed falls back to
 * the manual-review text.
 */
@Composable
private fun conflictReasonText(reason: String): String = when (reason) {
    "table_occupied" -> tr("Rerouted: host table was occupied")
    "table_occupied_paid_preserved" -> tr("Paid order preserved; host table untouched")
    "table_occupied_transfer_preserved" -> tr("Table transfer preserved; host table untouched")
    "table_occupied_split_rerouted" -> tr("Split checks rerouted; host table untouched")
    "table_occupied_edit_preserved" -> tr("Order edit preserved; host table untouched")
    "business_rejection" -> tr("Host rejected this offline order")
    else -> tr("Offline order needs manual review")
}
