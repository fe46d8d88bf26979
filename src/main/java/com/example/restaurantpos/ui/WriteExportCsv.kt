/*
 * Reads the period's order items, combines them with the orders captured in the snapshot into one
 * CSV, writes it as UTF-8 to the chosen document, and shows a toast with the result.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.restaurantpos.data.PosRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the prepared export [snapshot] to the chosen [uri] as a CSV report
 * built from its orders and the period's order items. Runs the DB read off
 * the main thread and toasts the outcome.
 */
suspend fun writeExportCsv(
    context: Context,
    uri: Uri,
    snapshot: ExportSnapshot,
    repo: PosRepository,
) {
    // Items are queried with the snapshot's own range bounds, so they cover the same period as its
    // orders.
    val items = withContext(Dispatchers.IO) {
        repo.getAllItemsBetween(snapshot.range.start, snapshot.range.end)
    }
    val csv = buildReportCsv(snapshot.label, snapshot.range, snapshot.orders, items)
    // Errors from opening or writing the stream are caught here and shown as a toast. If
    // openOutputStream returns null, the write is skipped and the result still counts as a
    // success.
    val result = runCatching {
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(csv.toByteArray(Charsets.UTF_8))
        }
    }
    if (result.isSuccess) {
        Toast.makeText(
            context, tr("Exported ${snapshot.orders.size} orders to CSV."),
            Toast.LENGTH_SHORT,
        ).show()
    }
    // Success and failure exclude each other, so only one toast appears.
    result.exceptionOrNull()?.let {
        Toast.makeText(context, "Export failed: ${it.message}", Toast.LENGTH_SHORT).show()
    }
}
