/*
 * Cloud copy of the database backup. uploadNow exports a BackupManager zip and POSTs it to the cloud
 * service's /v1/cloud/backup; maybeUpload (the host, once a minute) does so only when the database
 * changed since the last upload; downloadLatest fetches the newest copy into the cache for the usual
 * validate-and-restore path. The device token authorises when bound, else the store key
 * (sitePublishKey), so a replacement device with the same store key finds the copy.
 */
package com.example.restaurantpos.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CloudDbBackup {
    private fun prefs(context: Context) = context.getSharedPreferences("cloud_backup", Context.MODE_PRIVATE)

    private fun open(context: Context, method: String): HttpURLConnection {
        val install = URLEncoder.encode(DiagReport.installId(context), "UTF-8")
        return (URL("${CloudAuth.baseUrl()}/v1/cloud/backup?install=$install").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000; readTimeout = 60_000
            CloudAuth.apply(this, context)
            val key = SettingsStore(context).load().sitePublishKey.trim()
            if (!CloudAuth.isBound(context) && key.isNotEmpty()) setRequestProperty("x-agent-key", key)
        }
    }

    /** Last change of the database files (the WAL holds recent writes). */
    private fun dbStamp(context: Context): Long {
        val db = context.getDatabasePath("pos_db")
        return maxOf(db.lastModified(), File(db.path + "-wal").lastModified())
    }

    suspend fun uploadNow(context: Context, repo: PosRepository): Result<Long> = withContext(Dispatchers.IO) {
        val zip = File(context.cacheDir, "cloud-backup.zip")
        runCatching {
            BackupManager(context).exportBackup(repo, Uri.fromFile(zip)).getOrThrow()
            // Read once the export has closed and reopened the database, before the upload, so a
            // write made during the upload still differs from the stored stamp.
            val stamp = dbStamp(context)
            val conn = open(context, "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/zip")
                setFixedLengthStreamingMode(zip.length())
            }
            try {
                conn.outputStream.use { out -> zip.inputStream().use { it.copyTo(out) } }
                check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
            } finally {
                conn.disconnect()
            }
            val now = System.currentTimeMillis()
            prefs(context).edit().putLong("last_upload_ms", now).putLong("last_db_stamp", stamp).apply()
            now
        }.also { zip.delete() }
    }

    suspend fun maybeUpload(context: Context, repo: PosRepository) {
        if (dbStamp(context) == prefs(context).getLong("last_db_stamp", -1L)) return
        uploadNow(context, repo).onFailure { CrashLog.note("cloudbackup", "upload failed: ${it.message}") }
    }

    suspend fun downloadLatest(context: Context): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = open(context, "GET")
            val file = File(context.cacheDir, "cloud-restore.zip")
            try {
                check(conn.responseCode in 200..299) { if (conn.responseCode == 404) "no cloud backup" else "HTTP ${conn.responseCode}" }
                conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                conn.disconnect()
            }
            Uri.fromFile(file)
        }
    }

    fun lastUploadedText(context: Context): String? =
        prefs(context).getLong("last_upload_ms", 0L).takeIf { it > 0L }?.let {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(it))
        }
}
