/*
 * Counts the transaction files in a chosen folder and either reports failure or stages the folder
 * and its count, all through Compose state flags.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importTxFolder(
    context: Context,
    uri: Uri,
    txWorking: MutableState<Boolean>,
    txFailed: MutableState<Boolean>,
    txStatusText: MutableState<String?>,
    pendingTxFolder: MutableState<Uri?>,
    pendingTxFileCount: MutableState<Int?>
) {
    try {
        // The folder listing runs on the IO dispatcher so it stays off the calling thread, and
        // only the size comes back.
        val fileCount = withContext(Dispatchers.IO) {
            txFolderFiles(context, uri).size
        }

        // An empty folder stages nothing, so pendingTxFolder and pendingTxFileCount keep their
        // earlier values.
        if (fileCount == 0) {
            txWorking.value = false
            txFailed.value = true
            txStatusText.value = tr("No .ndjson transaction files found in this folder")
            return
        }
        // Stage the folder and its file count for confirmation.
        pendingTxFolder.value = uri
        pendingTxFileCount.value = fileCount
        txWorking.value = false
        txStatusText.value = null
    } catch (e: Exception) {
        txWorking.value = false
        txFailed.value = true
        // If the exception has no message, the status ends in "error".
        txStatusText.value = "${tr("Import failed")}: ${e.message ?: "error"}"
    }
}
