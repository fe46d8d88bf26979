/*
 * Checks for a newer release, downloads it and passes the APK to the installer, reporting each
 * step through the caller's Compose state. The steps run in order: check, then download, then
 * install. Every exit sets isCheckingUpdate to false, so the busy flag ends cleared whatever the
 * outcome.
 */
package com.example.restaurantpos.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.AppUpdater
import com.example.restaurantpos.data.Latest

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForAppUpdate(
    context: Context,
    vm: PosViewModel,
    availableUpdate: MutableState<Latest?>,
    updateStatusText: MutableState<String?>,
    isCheckingUpdate: MutableState<Boolean>,
    downloadedApkFile: MutableState<File?>,
) {
    // A failed Result means the check itself errored. A successful null means no newer release.
    // Both cases return early.
    val latest = withContext(Dispatchers.IO) { checkForUpdate(context) }
        .getOrElse {
            isCheckingUpdate.value = false
            updateStatusText.value = tr("Failed to check for updates, please check network.")
            return
        }
        ?: run {
            isCheckingUpdate.value = false
            updateStatusText.value = tr("Already on the latest version")
            return
        }
    // Set before the download starts, so it stays set even if the download fails.
    availableUpdate.value = latest
    updateStatusText.value = tr("Downloading update…") + " v${latest.versionName}"
    vm.downloadUpdate(context, latest)
        .onSuccess { apk ->
            isCheckingUpdate.value = false
            downloadedApkFile.value = apk
            updateStatusText.value = tr("New version downloaded") + ": v${latest.versionName}"
            AppUpdater.launchInstall(context, apk, latest.versionName, latest.versionCode)
        }
        .onFailure {
            isCheckingUpdate.value = false
            updateStatusText.value = tr("Update package verification failed, installation cancelled")
        }
}
