/*
 * Fetches one backup from the host and stores it. It authenticates with the PIN, then streams the
 * signed /backup response through decryption into a temporary zip. It moves that file into place
 * and validates it, then prunes older backups. Finally it raises the stored term and publishes a
 * CONNECTED status with fresh timestamps. Every failure is returned in the Result rather than
 * thrown: a login, HTTP, decryption or validation error.
 */
package com.example.restaurantpos.net

import android.content.Context
import android.net.Uri
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.SettingsStore
import java.io.File
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal suspend fun fetchBackupAttempt(
    context: Context,
    hostAddress: String,
    hostPort: Int,
    pin: String,
    localTerm: Long,
    deviceName: String,
    deviceToken: String
): Result<BackupManifest> {
    // Exceptions thrown anywhere below end up as Result.failure. The helper throws
    // IllegalStateException with context so callers get a readable message.
    return runCatching {
        val settingsStore = SettingsStore(context)
        // The returned token keys both the request signature and the stream decryption. The host's
        // term and name are taken from the same reply.
        val auth = HostBackup.authenticateAndHello(
            context = context,
            hostAddress = hostAddress,
            hostPort = hostPort,
            pin = pin,
            localTerm = localTerm,
            deviceName = deviceName,
            deviceToken = deviceToken
        )
        val token = auth.token
        val hostTerm = auth.term
        val hostName = auth.hostName
        val url = HostBackup.buildEndpointUrl(hostAddress, hostPort, "/backup")
        val dir = HostBackup.getBackupDir(context)
        if (!dir.exists()) dir.mkdirs()
        val date = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "Main Bar/1" becomes "Main_Bar_1". An empty name falls back to "host".
        val safeHost = hostName.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "host" }
        val finalFile = File(dir, "host-$safeHost-$date.zip")
        // Download into a .tmp sibling so an incomplete file never carries the final .zip name.
        val tmpFile = File(dir, "host-$safeHost-$date.zip.tmp")
        val ts = System.currentTimeMillis()
        val nonce = UUID.randomUUID().toString()
        // Timestamp, nonce, method and path are signed with the token and sent in the headers
        // below.
        val sig = HostCrypto.sign(token, ts, nonce, "GET", "/backup")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            // A three-minute read timeout leaves room for a large backup stream; connecting gives
            // up after 15 seconds.
            readTimeout = 180000
            setRequestProperty("X-TabPOS-Ts", ts.toString())
            setRequestProperty("X-TabPOS-Nonce", nonce)
            setRequestProperty("X-TabPOS-Sig", sig)
            setRequestProperty("X-TabPOS-Backup-Stream", "2")
        }
        try {
            val code = conn.responseCode
            // Any non-200 reply becomes a failure that includes the error body, or nothing if
            // there is none.
            if (code != 200) {
                val msg = conn.errorStream?.bufferedReader()?.use { it.readText() }
                throw IllegalStateException("Host rejected /backup (HTTP $code): ${msg.orEmpty()}")
            }
            runCatching {
                tmpFile.outputStream().use { out ->
                    conn.inputStream.use { input ->
                        HostCrypto.openStreamAuto(token, input, out)
                    }
                }
            }.onFailure {
                tmpFile.delete()
                throw IllegalStateException("Failed to decrypt host backup: ${it.message}")
            }
        } finally {
            conn.disconnect()
        }
        // If rename fails, copy over any existing file of that name and then remove the temp file.
        if (!tmpFile.renameTo(finalFile)) {
            tmpFile.copyTo(finalFile, overwrite = true)
            tmpFile.delete()
        }
        val backupManager = BackupManager(context)
        val uri = Uri.fromFile(finalFile)
        // An archive that fails validation is deleted, so it never stays among the kept backups.
        val manifest = backupManager.validateBackup(uri).getOrElse {
            finalFile.delete()
            throw IllegalStateException("Backup validation failed: ${it.message}")
        }
        // Keeps the first three entries from listBackups and deletes the rest.
        HostBackup.listBackups(context).drop(3).forEach { it.delete() }
        // Local 4, host 5 and manifest 6 give 6. The saved hostTerm only ever rises, because lower
        // values are not saved.
        val latestTerm = maxOf(localTerm, hostTerm, manifest.term)
        val currentSettings = settingsStore.load()
        if (latestTerm > currentSettings.hostTerm) {
            settingsStore.save(currentSettings.copy(hostTerm = latestTerm))
        }
        val now = System.currentTimeMillis()
        // Shared HostBackup state is updated only after a validated backup file is in place.
        HostBackup.lastHostSeenMillis = now
        HostBackup.lastBackupMillis = now
        HostBackup.lastSeenHostTerm = latestTerm
        HostBackup.recordFetchedSnapshot(
            context = context,
            file = finalFile,
            exportedAt = manifest.exportedAt
        )
        HostBackup._connectionStatus.value = HostConnectionStatus(
            state = HostConnectionState.CONNECTED,
            hostName = hostName,
            hostAddress = hostAddress,
            hostPort = hostPort,
            hostTerm = latestTerm,
            lastSeenMillis = now,
            lastBackupMillis = now
        )
        manifest
    }
}
