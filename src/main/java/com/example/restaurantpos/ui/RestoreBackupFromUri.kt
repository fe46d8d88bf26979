/*
 * Restores a backup from a URI through the view model. On success it shows the order and item
 * counts, pauses, and restarts the app. On failure it clears the working flag and the pending
 * restore state, then shows the error.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.restartApp
import com.example.restaurantpos.data.restoreFailedToast
import com.example.restaurantpos.data.restoreSuccessToast
import kotlinx.coroutines.delay

internal suspend fun restoreBackupFromUri(
    vm: PosViewModel,
    context: Context,
    uri: Uri,
    isWorking: MutableState<Boolean>,
    pendingRestoreUri: MutableState<Uri?>,
    pendingManifest: MutableState<BackupManifest?>
) {
    vm.restoreBackup(context, uri)
        .onSuccess {
            restoreSuccessToast(context, it.ordersCount, it.itemsCount)
            // The 1,200 ms pause comes before restartApp; isWorking is never reset on this path.
            delay(1_200L)
            restartApp(context)
        }
        .onFailure {
            isWorking.value = false
            // The pending URI and manifest are cleared together, so no restore stays queued after
            // a failure.
            pendingRestoreUri.value = null
            pendingManifest.value = null
            restoreFailedToast(context, it.message ?: "Restore failed")
        }
}
