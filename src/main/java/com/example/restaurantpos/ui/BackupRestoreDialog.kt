/*
 * Shows the backup dialog and coordinates three flows through shared Compose state: local zip
 * export and restore, cloud backup and restore, and import of a folder of .ndjson transaction
 * files. Each flow raises its own busy flag (isWorking, cloudWorking or txWorking) before it
 * launches a suspend helper on the composition's coroutine scope, and that flag disables the
 * flow's buttons. validateBackupUri and restoreCloudBackup both receive pendingManifest and
 * pendingRestoreUri. The confirmation dialog opens once both hold values, and only its confirm
 * button calls restoreBackupFromUri. The transaction import also takes two steps: a folder scan
 * receives pendingTxFolder and pendingTxFileCount, and a second confirmation dialog starts the
 * actual import.
 */
package com.example.restaurantpos.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.example.restaurantpos.data.BackupManifest
import kotlinx.coroutines.launch

@Composable
internal fun BackupRestoreDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Export, restore validation and the confirmed restore all share this flag, so any one of them
    // running disables both local buttons and the confirm button and shows the progress text.
    val isWorking = remember { mutableStateOf(false) }
    // This is read together with pendingRestoreUri: the confirmation dialog needs both to be
    // non-null, and dismissing or cancelling it clears both.
    val pendingManifest = remember { mutableStateOf<BackupManifest?>(null) }
    val pendingRestoreUri = remember { mutableStateOf<Uri?>(null) }
    // cloudWorking disables both cloud buttons together, so an upload and a cloud restore can't be
    // started at the same time from this dialog.
    val cloudWorking = remember { mutableStateOf(false) }
    val cloudFailed = remember { mutableStateOf(false) }
    val cloudStatusText = remember { mutableStateOf<String?>(null) }
    val txWorking = remember { mutableStateOf(false) }
    val txFailed = remember { mutableStateOf(false) }
    // In the status line, txCheckText takes priority over txStatusText, and an empty txStatusText
    // shows nothing at all.
    val txCheckText = remember { mutableStateOf<String?>(null) }
    val txStatusText = remember { mutableStateOf("") }
    // The scanned folder and its file count; a non-null folder opens the import confirmation once
    // txWorking is false.
    val pendingTxFolder = remember { mutableStateOf<Uri?>(null) }
    val pendingTxFileCount = remember { mutableStateOf<Int?>(null) }
    // CreateDocument lets the user choose where the zip is written, and a cancelled picker returns
    // null so nothing starts. isWorking is raised before the launch so the buttons disable at
    // once; nothing in this composable clears it, so the flag is handed to the helper.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) { isWorking.value = true; scope.launch { exportBackupToUri(vm, context, uri, isWorking) } }
    }
    // The chosen file is only validated here, never restored directly; the validator gets the
    // pending-state holders that open the confirmation dialog.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            isWorking.value = true
            scope.launch { validateBackupUri(vm, context, uri, isWorking, pendingManifest, pendingRestoreUri) }
        }
    }
    val txLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            txWorking.value = true
            // Clears an earlier failure before a new scan begins.
            txFailed.value = false
            // This call passes the scan-time state holders; the call in the confirmation dialog
            // below uses a different parameter list that includes vm and txStatusText.
            scope.launch { importTxFolder(context, uri, txWorking, txFailed, txCheckText, pendingTxFolder, pendingTxFileCount) }
        }
    }
    SettingsDialog("Backup & Restore", onDismiss, null) {
        Text(tr("Export a full backup of all orders, menu items, settings, and printer configurations into a single zip file, or restore from an existing backup."))
        // "pos-backup.zip" is only the suggested name, and the user can change it in the picker.
        Button(enabled = !isWorking.value, onClick = { exportLauncher.launch("pos-backup.zip") }) { Text(tr("Export Backup")) }
        Button(enabled = !isWorking.value, onClick = { restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }) {
            Text(tr("Restore Backup"))
        }
        // Because the flag is shared, this text also shows during validation and restore.
        if (isWorking.value) Text(tr("Backing up…"))
        Text(tr("Cloud Backup"))
        // Resets cloudFailed on each attempt so an earlier failure doesn't carry over into the new
        // run.
        Button(enabled = !cloudWorking.value, onClick = {
            cloudWorking.value = true
            cloudFailed.value = false
            scope.launch { uploadCloudBackup(context, vm, cloudWorking, cloudStatusText, cloudFailed) }
        }) { Text(tr("Back Up to Cloud Now")) }
        Button(enabled = !cloudWorking.value, onClick = {
            cloudWorking.value = true
            cloudFailed.value = false
            scope.launch { restoreCloudBackup(context, vm, cloudWorking, cloudFailed, cloudStatusText, pendingManifest, pendingRestoreUri) }
        }) { Text(tr("Restore from Cloud")) }
        // The cloud status line only appears once some text has been set.
        cloudStatusText.value?.let { Text(it) }
        Text(tr("Select the folder with the monthly .ndjson files exported from Square. Already-imported orders are skipped."))
        // Passing null opens the folder picker with no starting location.
        Button(enabled = !txWorking.value, onClick = { txLauncher.launch(null) }) { Text(tr("Import Square Transactions")) }
        if (txWorking.value) Text(tr("Importing transactions…"))
        (txCheckText.value ?: txStatusText.value.ifEmpty { null })?.let { Text(it) }
    }
    val manifest = pendingManifest.value
    val restoreUri = pendingRestoreUri.value
    // The dialog is built from a local snapshot of both values, so the confirm lambda restores
    // exactly the URI that this manifest describes.
    if (manifest != null && restoreUri != null) {
        AlertDialog(
            onDismissRequest = { pendingManifest.value = null; pendingRestoreUri.value = null },
            title = { Text(tr("Confirm Restore")) },
            text = {
                Text(
                    tr("Are you sure you want to restore this backup? Current data will be replaced. A safety backup will be created automatically before restoring.") +
                        "\n${tr("Device")}: ${manifest.deviceModel}\n${tr("Exported at")}: ${manifest.exportedAt}" +
                        "\n${tr("Database version")}: ${manifest.dbVersion}\n${manifest.ordersCount} ${tr("orders")}, ${manifest.itemsCount} ${tr("items")}"
                )
            },
            confirmButton = {
                Button(enabled = !isWorking.value, onClick = {
                    isWorking.value = true
                    scope.launch { restoreBackupFromUri(vm, context, restoreUri, isWorking, pendingRestoreUri, pendingManifest) }
                }) { Text(tr("Restore")) }
            },
            dismissButton = { TextButton(onClick = { pendingManifest.value = null; pendingRestoreUri.value = null }) { Text(tr("Cancel")) } },
        )
    }
    val txFolder = pendingTxFolder.value
    // Hidden whenever txWorking is true, so it doesn't show during a scan or while the import it
    // launches is running.
    if (txFolder != null && !txWorking.value) {
        AlertDialog(
            onDismissRequest = { pendingTxFolder.value = null },
            title = { Text(tr("Import Square Transactions")) },
            text = { Text("${pendingTxFileCount.value ?: 0} .ndjson") },
            confirmButton = {
                Button(onClick = {
                    txWorking.value = true
                    scope.launch { importTxFolder(context, vm, txFolder, txStatusText, pendingTxFolder, txFailed, txWorking) }
                }) { Text(tr("Import")) }
            },
            dismissButton = { TextButton(onClick = { pendingTxFolder.value = null }) { Text(tr("Cancel")) } },
        )
    }
}
