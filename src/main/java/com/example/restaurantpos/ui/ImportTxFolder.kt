/*
 * Imports transaction files from a chosen folder. It lists the files off the main thread and
 * imports them while updating a live progress line. It then reports counts or the failure message
 * through the caller's shared UI state.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importTxFolder(
    context: Context,
    vm: PosViewModel,
    folderUri: Uri,
    txStatusText: MutableState<String>,
    pendingTxFolder: MutableState<Uri?>,
    txFailed: MutableState<Boolean>,
    txWorking: MutableState<Boolean>
) {
    try {
        // Only the listing is moved to the IO dispatcher here; the import call below is not
        // wrapped.
        val files = withContext(Dispatchers.IO) { listSquareTxFiles(context, folderUri) }
        // The callback gets five values but uses only the running import count and the message.
        val (imported, total, errors) = importSquareTxFiles(context, vm.repo, files) { importedSoFar, _, _, _, msg ->
            txStatusText.value = "${tr("Imported")} $importedSoFar · $msg"
        }
        pendingTxFolder.value = null
        // Files that were processed but not imported count as skipped
        txStatusText.value = "${tr("Imported")} $imported, ${tr("skipped")} ${total - imported}, ${tr("errors")} $errors"
        // The toast repeats the final summary: with total 10 and imported 7, it shows 3 skipped.
        Toast.makeText(context, txStatusText.value, Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // This function only ever sets txFailed and never clears it.
        txFailed.value = true
        txStatusText.value = "${tr("Import failed")}: ${e.message ?: "error"}"
    } finally {
        // This runs on success and on any caught failure, so the working flag drops even if
        // listing throws.
        txWorking.value = false
    }
}
