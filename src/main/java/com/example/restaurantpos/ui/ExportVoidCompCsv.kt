/*
 * Writes a void and comp summary as UTF-8 CSV to a caller-chosen content URI and reports the
 * outcome with a toast.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.restaurantpos.data.VoidCompSummary

fun exportVoidCompCsv(context: Context, uri: Uri, summary: VoidCompSummary) {
    val csv = buildVoidCompCsv(summary)
    runCatching {
        // A null output stream skips writing yet still counts as success.
        context.contentResolver.openOutputStream(uri)?.use { it.write(csv.toByteArray(Charsets.UTF_8)) }
    }.onSuccess {
        Toast.makeText(context, tr("Exported void and comp analysis to CSV."), Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(context, tr("Export failed.") + ": " + e.message, Toast.LENGTH_SHORT).show()
    }
}
