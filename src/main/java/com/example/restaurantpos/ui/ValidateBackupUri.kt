/*
 * Checks a backup URI before a restore. A valid manifest and the URI are held as pending state,
 * while a failure only clears the working flag and shows a toast.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.restoreFailedToast

internal suspend fun validateBackupUri(
    vm: PosViewModel,
    context: Context,
    uri: Uri,
    isWorking: MutableState<Boolean>,
    pendingManifest: MutableState<BackupManifest?>,
    pendingRestoreUri: MutableState<Uri?>
) {
    vm.validateBackup(context, uri)
        .onSuccess {
            isWorking.value = false
            // The manifest and URI are set together; restoreBackupFromUri clears both again if the
            // restore fails.
            pendingManifest.value = it
            pendingRestoreUri.value = uri
        }
        .onFailure {
            isWorking.value = false
            restoreFailedToast(context, it.message ?: "Validation failed")
        }
}
