/*
 * Exports the given orders in the chosen format and hands them to a share sheet. The text is
 * built, written to a cache file on the IO dispatcher and wrapped in a share intent, and any
 * exception in those steps becomes one failure toast. isExporting stays true for the whole
 * build-and-write span. The dialog is dismissed only after a share activity has actually started.
 */
package com.example.restaurantpos.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderHistoryExportFormat
import com.example.restaurantpos.data.OrderHistoryExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportDialogShareAction(
    private val isExporting: MutableState<Boolean>,
    private val selectedFormat: MutableState<OrderHistoryExportFormat>,
    private val vm: PosViewModel,
    private val orders: List<Order>,
    private val rangeLabel: String,
    private val statusLabel: String,
    private val searchQuery: String,
    private val context: Context,
    private val onDismiss: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        isExporting.value = true
        // The format is read once, so content, file name and MIME type all use the same format
        // even if the selection changes during the export.
        val format = selectedFormat.value
        val result = scope.runCatching {
            val content = vm.buildOrderHistoryExport(
                orders,
                format,
                rangeLabel,
                statusLabel,
                searchQuery,
            )
            val fileName = OrderHistoryExporter.suggestedFileName(format)
            val uri = withContext(Dispatchers.IO) {
                ExportShareUriAction(context, fileName, content).invoke()
            }
            OrderHistoryExporter.buildShareIntent(
                uri,
                fileName,
                format.mimeType,
                tr("Share Order History"),
            )
        }
        // This is cleared before either outcome is handled, so it also resets on failure.
        isExporting.value = false
        result.onSuccess { shareIntent ->
            try {
                context.startActivity(shareIntent)
                onDismiss()
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    tr("No app available to share this file."),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        result.onFailure {
            Toast.makeText(
                context,
                tr("Export failed."),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
