/*
 * Runs an immediate cloud backup of vm.repo and reports the result through the caller's state,
 * clearing cloudWorking on either outcome.
 */
package com.example.restaurantpos.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.CloudDbBackup

internal suspend fun uploadCloudBackup(
    context: Context,
    vm: PosViewModel,
    cloudWorking: MutableState<Boolean>,
    cloudStatusText: MutableState<String?>,
    cloudFailed: MutableState<Boolean>,
) {
    CloudDbBackup.uploadNow(context, vm.repo)
        .onSuccess {
            cloudWorking.value = false
            // Prefers the stored last-upload text, shown as "Last cloud backup: …". When
            // lastUploadedText returns null, the generic uploaded message appears instead.
            cloudStatusText.value = CloudDbBackup.lastUploadedText(context)
                ?.let { "${tr("Last cloud backup")}: $it" }
                ?: tr("Cloud backup uploaded")
        }
        .onFailure { e ->
            cloudWorking.value = false
            cloudFailed.value = true
            cloudStatusText.value = "${tr("Cloud backup failed, please check the network and retry")} (${e.message ?: "?"})"
        }
}
