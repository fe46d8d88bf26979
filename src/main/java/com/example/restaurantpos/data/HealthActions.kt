/*
 * Runs recovery actions for system-health signals: RUNBOOK_BY_SIGNAL turns a signal key into a
 * runbook name, and runByName sends that name to host discovery and backup, the online order
 * service, storage cleanup or a settings restore. Every action reports a success flag and a short
 * message instead of throwing. Cleanup and restore both work on the backup directory kept by
 * HostBackup, and restore writes through SettingsStore.
 */
package com.example.restaurantpos.data

import android.content.Context
import com.example.restaurantpos.net.HostBackup
import com.example.restaurantpos.net.HostConnectionState
import com.example.restaurantpos.service.OnlineOrderService
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * System-health runbooks. Maps each signal key to a recovery action.
 * Each action returns a (success, message) pair.
 */
object HealthActions {

    /** Signal key -> runbook name (or null = no auto-fix). */
    val RUNBOOK_BY_SIGNAL: Map<String, String> = mapOf(
        "Host Connection" to "rediscover_host",
        "Backup Sync" to "force_backup",
        "Online Orders" to "ensure_online_service",
        "Storage" to "cleanup_storage",
        "Settings File" to "restore_settings"
    )

    /** Run the action by name. Returns (ok, message). */
    suspend fun runByName(
        context: Context,
        settings: PosSettings,
        name: String
    ): Pair<Boolean, String> {
        when (name) {
            "rediscover_host", "force_backup" -> {
                // Both runbook names take the same path, a forced discovery followed by a backup.
                // The status is read only after this suspend call returns.
                HostBackup.runDiscoveryAndBackup(context, settings, forceCheck = true)
                // Report the connection state reached after discovery.
                val status = HostBackup.connectionStatus.value
                // Hosting counts as healthy as well as being connected to a host.
                val ok = status.state == HostConnectionState.CONNECTED ||
                    status.state == HostConnectionState.HOSTING
                // The error text is cut to 60 characters to keep the message short.
                return ok to "state=${status.state} err=${status.errorMessage.take(60)}"
            }
            "ensure_online_service" -> {
                // Both checks give the same message, so the caller cannot tell a disabled feature
                // from a missing site URL or publish key.
                if (!settings.onlineOrdersEnabled) {
                    return false to "online orders not enabled/configured"
                }
                if (settings.siteUrl.isBlank() || settings.sitePublishKey.isBlank()) {
                    return false to "online orders not enabled/configured"
                }
                // The call only asks for the service to start, so success here does not mean it is
                // running.
                OnlineOrderService.start(context)
                return true to "service start requested"
            }
            "cleanup_storage" -> return cleanupStorage(context)
            "restore_settings" -> return restoreSettings(context)
            else -> return false to "unknown runbook: $name"
        }
    }

    fun cleanupStorage(context: Context): Pair<Boolean, String> {
        var deletedCount = 0
        var deletedBytes = 0L
        // An exception stops the rest of the cleanup but is swallowed. The counts still reflect
        // the files deleted before it, and the result is still true.
        runCatching {
            // Trim oldest backups beyond the 3 most recent.
            val dir = HostBackup.getBackupDir(context)
            // Files are sorted newest first and the first three are skipped. For example, with
            // five backups the two oldest are deleted, and with two backups nothing is deleted.
            val files = dir.listFiles()?.sortedByDescending { it.lastModified() }
                ?.drop(3).orEmpty()
            files.forEach { f ->
                val sz = f.length()
                if (f.delete()) { deletedCount++; deletedBytes += sz }
            }
            // Remove leftover host-backup files from the cache directory.
            val cacheDir = context.cacheDir
            cacheDir.listFiles()
                ?.filter { it.name.startsWith("host-backup-") }
                ?.forEach { f ->
                    val sz = f.length()
                    if (f.delete()) { deletedCount++; deletedBytes += sz }
                }
        }
        // Integer division rounds down, so 1500 freed bytes are reported as 1KB.
        return true to "deleted $deletedCount files, freed ${deletedBytes / 1024}KB"
    }

    suspend fun restoreSettings(context: Context): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val newest = HostBackup.getNewestBackup(context)
                    ?: return@runCatching false to "no backup file"
                val target = File(context.filesDir, "pos_settings.json")
                // The current settings file is copied to a timestamped name before it is
                // overwritten. A failed copy is ignored and the restore goes on.
                if (target.exists()) {
                    runCatching {
                        target.copyTo(
                            File(context.filesDir, "pos_settings.pre-restore-${System.currentTimeMillis()}.json"),
                            overwrite = true
                        )
                    }
                }
                // The zip is scanned entry by entry, and only the first entry named
                // pos_settings.json is used.
                ZipInputStream(newest.inputStream().buffered()).use { zin ->
                    var entry = zin.nextEntry
                    while (entry != null) {
                        if (entry.name == "pos_settings.json") {
                            val text = zin.readBytes().toString(Charsets.UTF_8)
                            val loaded = PosSettings.fromJson(text)
                            val saved = SettingsStore(context).save(loaded)
                            // The result is whatever SettingsStore.save returns, so a failed save
                            // is reported as false with the restored message.
                            return@use saved to "restored settings from ${newest.name}"
                        }
                        entry = zin.nextEntry
                    }
                    false to "pos_settings.json not in backup"
                }
            }.getOrElse { e: Throwable ->
                false to "restore failed: ${e.message}"
            }
        }
}
