/*
 * Promotes this device to host. It restores the newest local host backup into the database, saves
 * settings with host mode on and a new term, and starts the host service. Every early exit and
 * failure clears isTakingOver and sets takeoverError. On success, onSave receives the saved
 * settings last.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.PosApplication
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.net.HostBackup
import com.example.restaurantpos.net.HostModeService
import com.example.restaurantpos.net.nextTerm

suspend fun takeOverHost(
    context: Context,
    isTakingOver: MutableState<Boolean>,
    takeoverError: MutableState<String?>,
    vm: PosViewModel?,
    onSave: (PosSettings) -> Unit,
) {
    val backupFile = HostBackup.getNewestBackup(context)
    // With no backup there is nothing to restore, so the takeover stops before the database is
    // touched.
    if (backupFile == null) {
        isTakingOver.value = false
        takeoverError.value = tr("No local backup file found.")
        return
    }
    val repo = (context.applicationContext as? PosApplication)?.repository
    if (repo == null) {
        isTakingOver.value = false
        takeoverError.value = tr("Database unavailable")
        return
    }
    val result = BackupManager(context).restoreBackup(repo, Uri.fromFile(backupFile))
    // Success reopens the database before settings are read, so they come from the restored data.
    // A negative ordersCount leaves the count out of the toast.
    result.fold(
        onSuccess = { summary ->
            repo.reopenDatabase()
            val saved = repo.loadSettings().let { s ->
                val newTerm = nextTerm(HostBackup.lastSeenHostTerm, s.hostTerm)
                // Host mode is forced on, and the term comes from nextTerm, given the last host
                // term seen and the restored one.
                s.copy(hostModeEnabled = true, hostTerm = newTerm)
            }
            SettingsStore(context).save(saved)
            vm?.saveSettings(saved)
            context.startForegroundService(Intent(context, HostModeService::class.java))
            isTakingOver.value = false
            val orderPart = if (summary.ordersCount >= 0) "${summary.ordersCount} ${tr("orders restored")}" else tr("orders restored")
            Toast.makeText(context, tr("Takeover complete: ") + orderPart, Toast.LENGTH_LONG).show()
            onSave(saved)
        },
        onFailure = { e ->
            isTakingOver.value = false
            val msg = e.message ?: tr("Takeover failed")
            takeoverError.value = msg
            Toast.makeText(context, tr("Takeover failed") + ": $msg", Toast.LENGTH_LONG).show()
        }
    )
}
