/*
 * Downloads the latest cloud backup and validates it. On success it stores the manifest and URI in
 * the pending state holders; nothing is restored here. A failed download and a failed validation
 * both end with the same message and set cloudFailed.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.CloudDbBackup

internal suspend fun restoreCloudBackup(
    context: Context,
    vm: PosViewModel,
    cloudWorking: MutableState<Boolean>,
    cloudFailed: MutableState<Boolean>,
    cloudStatusText: MutableState<String?>,
    pendingManifest: MutableState<BackupManifest?>,
    pendingRestoreUri: MutableState<Uri?>,
) {
    // Kept as a Result so the null branch below can still read the download's exception for its
    // message.
    val download = CloudDbBackup.downloadLatest(context)
    download.getOrNull()?.let { uri ->
        vm.validateBackup(context, uri)
            .onSuccess { m ->
                cloudWorking.value = false
                cloudStatusText.value = null
                pendingManifest.value = m
                pendingRestoreUri.value = uri
            }
            .onFailure { e ->
                cloudWorking.value = false
                cloudFailed.value = true
                cloudStatusText.value = "${tr("Cloud restore failed, please check the network and retry")} (${e.message ?: "?"})"
            }
    } ?: run {
        cloudWorking.value = false
        cloudFailed.value = true
        cloudStatusText.value = "${tr("Cloud restore failed, please check the network and retry")} (${download.exceptionOrNull()?.message ?: "?"})"
    }
}
