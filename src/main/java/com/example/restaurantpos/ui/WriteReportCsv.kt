/*
 * Exports a report snapshot as a UTF-8 CSV file: the item query runs on the IO dispatcher, the CSV
 * is built in memory, and the text is written through the content resolver.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.restaurantpos.data.PosRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the itemized lines for the snapshot's date range on
 * [Dispatchers.IO], builds the report CSV and writes it to [uri],
 * reporting success or failure with a toast.
 */
private suspend fun writeReportCsv(
    snapshot: ExportSnapshot,
    repository: PosRepository,
    context: Context,
    uri: Uri,
) {
    val items = withContext(Dispatchers.IO) {
        repository.getAllItemsBetween(snapshot.range.start, snapshot.range.end)
    }
    val csv = buildReportCsv(snapshot.label, snapshot.range, snapshot.orders, items)
    // Only the stream write is wrapped, so an exception from the repository query or from CSV
    // building reaches the caller instead of a toast.
    runCatching {
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(csv.toByteArray(Charsets.UTF_8))
        }
    }.onSuccess {
        Toast.makeText(
            context,
            tr("Exported ${snapshot.orders.size} orders to CSV."),
            Toast.LENGTH_SHORT
        ).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            "Export failed: ${error.message}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
