/*
 * Exports a backup to the given URI through the view model and reports the result with a toast.
 * Both branches of the Result clear isWorking, so the caller's busy state ends either way.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.backupFailedToast
import com.example.restaurantpos.data.backupSuccessToast

internal suspend fun exportBackupToUri(
    vm: PosViewModel,
    context: Context,
    uri: Uri,
    isWorking: MutableState<Boolean>
) {
    vm.exportBackup(context, uri)
        .onSuccess { summary ->
            isWorking.value = false
            backupSuccessToast(context, summary.zipSizeBytes)
        }
        .onFailure {
            isWorking.value = false
            backupFailedToast(context, it.message ?: "Export failed")
        }
}
