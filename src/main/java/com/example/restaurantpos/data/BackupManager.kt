/*
 * Builds ZIP backups of the POS database file, the settings JSON and the menu image directory,
 * checks them, and restores them. Export and the pre-restore safety backup both take counts from
 * PosRepository, close the database, stream meta.json plus the files through writeZipToStream, and
 * then reopen it. Restore first checks the archive's meta.json against the running package id and
 * database version. It then writes a safety ZIP and overwrites the live files from the archive
 * with the database closed. If that fails, it rolls the files back from the safety ZIP. The
 * entry-name constants in the companion object are shared by the writer, the restorer and the
 * validator, so they must stay in step.
 */
package com.example.restaurantpos.data

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Holds only the Context, which is used for file paths, the content resolver and package info;
 * every other piece of state lives on disk or in the repository passed to each call.
 */
class BackupManager(private val context: Context) {

    /**
     * Runs on the IO dispatcher and wraps any exception in the returned Result; on success it
     * reports the written byte size and the counts read before the database was closed.
     */
    suspend fun exportBackup(
        repo: PosRepository,
        outputUri: Uri,
        term: Long? = null,
        hostName: String? = null
    ): Result<BackupSummary> = withContext(Dispatchers.IO) {
        runCatching {
            // Counts are read while the database is still open; they go both into meta.json and
            // into the returned summary.
            val (ordersCount, itemsCount) = repo.getBackupCounts()
            // Close the DB before copying its file.
            repo.closeDatabase()
            val dbFile = context.getDatabasePath("pos_db")
            val settingsFile = File(context.filesDir, "pos_settings.json")
            val imagesDir = File(context.filesDir, "menu_images")
            // A failure to load settings is not fatal; it only yields null, so the term falls
            // through to the next fallback.
            val settings = runCatching { repo.loadSettings() }.getOrNull()
            // Prefer the caller-supplied term; otherwise read it from the settings.
            val effectiveTerm = term
                ?: settings?.hostTerm
                ?: 0L
            // Example: with term and hostName both null and settings.hostTerm null, the archive
            // records term 0 and the device model as host name.
            val effectiveHostName = hostName ?: android.os.Build.MODEL ?: "Demo Till"
            // If the resolver returns null, error() throws inside runCatching and the also block
            // below reopens the database.
            context.contentResolver.openOutputStream(outputUri)?.use { out ->
                writeZipToStream(out, buildMeta(ordersCount, itemsCount, effectiveTerm, effectiveHostName), dbFile, settingsFile, imagesDir)
            } ?: error("Failed to open output stream for selected file")
            // Reopened before the size lookup, so only failures raised before this point leave the
            // database closed for the also block to handle.
            repo.reopenDatabase()
            // A result of -1 means the provider gave no descriptor or the size could not be read;
            // export still succeeds.
            val bytes = runCatching {
                context.contentResolver.openFileDescriptor(outputUri, "r")?.use { it.statSize } ?: -1L
            }.getOrDefault(-1L)
            BackupSummary(bytes, ordersCount, itemsCount)
        }.also { result ->
            // Leave the DB open even when the export failed.
            if (result.isFailure) runCatching { repo.reopenDatabase() }
        }
    }

    /**
     * Opens the Uri once, closes it through use, and returns a failure without throwing when the
     * resolver cannot open it; an empty package name falls back to APP_ID.
     */
    suspend fun validateBackup(inputUri: Uri): Result<BackupManifest> = withContext(Dispatchers.IO) {
        val inputStream = context.contentResolver.openInputStream(inputUri)
            ?: return@withContext Result.failure(IllegalStateException("Unable to open selected file"))
        // Validate against this build's package and DB schema version, so a backup
        // from a newer app version (or the wrong app) is refused before any file write.
        val expectedAppId = runCatching { context.packageName }.getOrNull()?.takeIf { it.isNotEmpty() } ?: APP_ID
        inputStream.use { validateBackupStream(it, expectedAppId) }
    }

    /**
     * Restore a backup: validate appId/dbVersion before taking a safety backup
     * or touching any file.
     */
    suspend fun restoreBackup(repo: PosRepository, inputUri: Uri): Result<RestoreSummary> = withContext(Dispatchers.IO) {
        // Validation consumes its own stream, so the Uri is opened a second time for the copy loop
        // and must be readable more than once.
        val manifest = validateBackup(inputUri).getOrElse { return@withContext Result.failure(it) }

        // Safety backup must succeed BEFORE we touch any live file.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // The name is stamped to the second; the retention sweep in createSafetyBackup matches
        // this prefix and suffix.
        val safetyFile = File(context.filesDir, "backup-before-restore-$stamp.zip")
        // createSafetyBackup closes and reopens the database itself, so on this early return the
        // database is still open.
        createSafetyBackup(repo, safetyFile).onFailure { e ->
            return@withContext Result.failure(IllegalStateException("Pre-restore safety backup failed: ${e.message}. Restore aborted."))
        }

        val dbFile = context.getDatabasePath("pos_db")
        val settingsFile = File(context.filesDir, "pos_settings.json")
        val imagesDir = File(context.filesDir, "menu_images")

        // Close the DB before writing new files.
        val result = runCatching {
            // The database is reopened in this method only on the failure path below.
            repo.closeDatabase()
            context.contentResolver.openInputStream(inputUri)?.use { source ->
                ZipInputStream(source.buffered()).use { zip ->
                    var entry = zip.nextEntry
                    // Entries that match no case, including meta.json, are skipped; closeEntry
                    // then moves past their unread bytes.
                    while (entry != null) {
                        when {
                            entry.name == DB_ENTRY -> {
                                // Copying into a sibling temp file first means the live database
                                // is replaced only after the whole entry has been read.
                                val tmp = File(dbFile.parentFile, "${dbFile.name}.tmp")
                                tmp.outputStream().use { out -> zip.copyTo(out) }
                                // Old WAL and shared-memory files are removed so SQLite does not
                                // apply the previous journal to the restored file.
                                File(dbFile.path + "-wal").delete()
                                File(dbFile.path + "-shm").delete()
                                if (!tmp.renameTo(dbFile)) {
                                    // renameTo failure (不同分区/文件存在等) → 回退复制
                                    tmp.copyTo(dbFile, overwrite = true); tmp.delete()
                                }
                            }
                            // Settings use the same temp-then-rename pattern as the database, but
                            // have no side files to clear.
                            entry.name == SETTINGS_ENTRY -> {
                                val tmp = File(settingsFile.parentFile, "${settingsFile.name}.tmp")
                                tmp.outputStream().use { out -> zip.copyTo(out) }
                                if (!tmp.renameTo(settingsFile)) {
                                    tmp.copyTo(settingsFile, overwrite = true); tmp.delete()
                                }
                            }
                            // Directory entries are ignored; only file entries under the
                            // menu_images/ prefix are written.
                            entry.name.startsWith(IMAGES_DIR) && !entry.isDirectory -> {
                                // A plain file holding the directory's name is removed so mkdirs
                                // can create the directory; existing images are not cleared, so
                                // files absent from the backup remain.
                                if (imagesDir.exists() && !imagesDir.isDirectory) {
                                    imagesDir.delete()
                                }
                                imagesDir.mkdirs()
                                // Example: "menu_images/soup.png" becomes "soup.png"; a name that
                                // is only the prefix becomes blank and is skipped.
                                val fileName = entry.name.removePrefix(IMAGES_DIR)
                                if (fileName.isNotBlank()) {
                                    val outFile = File(imagesDir, fileName)
                                    // Zip Slip guard: entry name comes from an untrusted (potentially imported)
                                    // backup, so a name like "../../databases/x" or an absolute path must not be
                                    // able to write outside menu_images/. Ensure the resolved canonical path is
                                    // still under the images dir; otherwise skip the entry.
                                    val base = imagesDir.canonicalFile
                                    val resolved = outFile.canonicalFile
                                    // Example: "menu_images/../pos_settings.json" resolves to
                                    // filesDir/pos_settings.json, fails both tests and is logged.
                                    // The separator suffix stops a sibling such as menu_images2
                                    // from passing the prefix test.
                                    if (resolved.path != base.path && !resolved.path.startsWith(base.path + File.separator)) {
                                        com.example.restaurantpos.data.CrashLog.note("backup", "跳过非法路径 entry: ${entry.name}")
                                    } else {
                                        FileOutputStream(outFile).use { out -> zip.copyTo(out) }
                                    }
                                }
                            }
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            } ?: error("Unable to read selected backup file")
            // Counts are taken from the validated manifest rather than recounted from the restored
            // database.
            RestoreSummary(
                ordersCount = manifest.ordersCount,
                itemsCount  = manifest.itemsCount,
                safetyBackupPath = safetyFile.absolutePath
            )
        }
        // Errors during rollback are swallowed, so the caller always receives the original restore
        // failure.
        result.onFailure {
            // Attempt rollback from the safety backup, then reopen the DB.
            runCatching {
                repo.closeDatabase()
                // Rollback runs with the database closed, after a second closeDatabase call in
                // case the failure came before or during the first.
                rollbackFromSafetyBackup(safetyFile, dbFile, settingsFile, imagesDir)
                repo.reopenDatabase()
            }
        }
        return@withContext result
    }

    // ── 安全备份 ────────────────────────────────────────────────────────────

    /** 保留最近 5 份应急备份 */
    private fun createSafetyBackup(repo: PosRepository, destFile: File): Result<File> = runCatching {
        // Counts are read before closing; the finally block reopens the database whether or not
        // the ZIP was written.
        val (ordersCount, itemsCount) = repo.getBackupCounts()
        repo.closeDatabase()
        try {
            val dbFile = context.getDatabasePath("pos_db")
            val settingsFile = File(context.filesDir, "pos_settings.json")
            val imagesDir = File(context.filesDir, "menu_images")
            // Safety backup also carries the term.
            val safetyTerm = runCatching { repo.loadSettings() }.getOrNull()?.hostTerm ?: 0L
            val safetyHostName = android.os.Build.MODEL ?: "Demo Till"
            java.io.FileOutputStream(destFile).use { out ->
                writeZipToStream(out, buildMeta(ordersCount, itemsCount, safetyTerm, safetyHostName), dbFile, settingsFile, imagesDir)
            }
        } finally {
            // Always leave the DB open — even if writeZipToStream throws.
            repo.reopenDatabase()
        }
        // 只保留最近 MAX_PRE_RESTORE 份
        context.filesDir.listFiles()
            ?.filter { it.name.startsWith("backup-before-restore-") && it.name.endsWith(".zip") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_PRE_RESTORE)
            ?.forEach { stale -> stale.delete() }
        // The sweep above runs after the new file exists, so that file counts toward
        // MAX_PRE_RESTORE. For example, with seven matching files, the two oldest by lastModified
        // are deleted.
        destFile
    }

    /**
     * Unlike restore, rollback writes straight over the live files without temp files, and a
     * missing safety ZIP makes it a no-op.
     */
    private fun rollbackFromSafetyBackup(safetyZip: File, dbFile: File, settingsFile: File, imagesDir: File) {
        if (!safetyZip.exists()) return
        java.io.FileInputStream(safetyZip).use { src ->
            ZipInputStream(src.buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    when {
                        entry.name == DB_ENTRY -> {
                            // Old WAL and shared-memory files are deleted after the overwrite, for
                            // the same reason as in restore.
                            java.io.FileOutputStream(dbFile).use { out -> zip.copyTo(out) }
                            File(dbFile.path + "-wal").delete()
                            File(dbFile.path + "-shm").delete()
                        }
                        entry.name == SETTINGS_ENTRY ->
                            java.io.FileOutputStream(settingsFile).use { out -> zip.copyTo(out) }
                        entry.name.startsWith(IMAGES_DIR) && !entry.isDirectory -> {
                            imagesDir.mkdirs()
                            val name = entry.name.removePrefix(IMAGES_DIR)
                            if (name.isNotBlank()) {
                                val outFile = File(imagesDir, name)
                                // Applies the same canonical-path containment test as restore
                                // before writing an image.
                                val imgCanon = imagesDir.canonicalFile
                                val outCanon = outFile.canonicalFile
                                if (outCanon.path == imgCanon.path || outCanon.path.startsWith(imgCanon.path + File.separator)) {
                                    java.io.FileOutputStream(outFile).use { out -> zip.copyTo(out) }
                                } else com.example.restaurantpos.data.CrashLog.note(
                                    "backup",
                                    "跳过非法路径 entry: ${entry.name}"
                                )
                            }
                        }   // images also rolled back on failed restore
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
        }
    }

    // ── ZIP 写入 ─────────────────────────────────────────────────────────────

    @Throws(IOException::class)
    internal fun writeZipToStream(out: java.io.OutputStream, metaString: String, dbFile: File, settingsFile: File, imagesDir: File) {
        // use closes the ZipOutputStream, which finishes the archive and closes the given stream.
        // A missing database file is simply omitted, and the validator then rejects the archive.
        // Only regular files directly inside the images directory are added, not subdirectories.
        ZipOutputStream(out.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(META_NAME))
            zip.write(metaString.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            if (dbFile.exists()) {
                zip.putNextEntry(ZipEntry(DB_ENTRY))
                // Raw file bytes are copied; callers close the database first so the file is not
                // being written while it is read.
                FileInputStream(dbFile).use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
            if (settingsFile.exists()) {
                zip.putNextEntry(ZipEntry(SETTINGS_ENTRY))
                FileInputStream(settingsFile).use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
            if (imagesDir.exists() && imagesDir.isDirectory) {
                imagesDir.listFiles()?.forEach { imgFile ->
                    if (imgFile.isFile) {
                        zip.putNextEntry(ZipEntry("${IMAGES_DIR}${imgFile.name}"))
                        FileInputStream(imgFile).use { input -> input.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            }
        }
    }

    /**
     * Builds the JSON text by hand rather than through a serializer. If package info is
     * unavailable, versionCode is 0 and versionName is "?".
     */
    internal fun buildMeta(ordersCount: Int, itemsCount: Int, term: Long = 0L, hostName: String = ""): String {
        val now = System.currentTimeMillis()
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val exportedAt = iso.format(Date(now))
        val packageInfo = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val appPackage = runCatching { context.packageName }.getOrNull()?.takeIf { it.isNotEmpty() } ?: APP_ID
        val versionCode = when {
            packageInfo == null -> 0
            // On API 28 and later the long version code is truncated to Int.
            android.os.Build.VERSION.SDK_INT >= 28 -> packageInfo.longVersionCode.toInt()
            else -> @Suppress("DEPRECATION") packageInfo.versionCode
        }
        return buildString {
            append("""{"appId": "$appPackage",""" + "\n")
            append("""  "versionCode": $versionCode,""" + "\n")
            append("""  "versionName": "${packageInfo?.versionName ?: "?"}",""" + "\n")
            // Both keys carry the same value; the validator reads DATABASE_VERSION first and falls
            // back to dbVersion.
            append("""  "DATABASE_VERSION": ${PosDatabase.DATABASE_VERSION},""" + "\n")
            // legacy key kept for backward compat
            append("""  "dbVersion": ${PosDatabase.DATABASE_VERSION},""" + "\n")
            append("""  "exportedAt": "$exportedAt",""" + "\n")
            append("""  "createdAt": "$exportedAt""")
            append("""$now",""" + "\n")
            append("""  "deviceModel": "${runCatching { "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim() }.getOrDefault("Unknown")}"""")
            // Negative counts are omitted, and the validator turns a missing count back into -1,
            // so -1 round-trips.
            if (ordersCount >= 0) append(""",""" + "\n" + """  "ordersCount": $ordersCount""")
            if (itemsCount >= 0)  append(""",""" + "\n" + """  "itemsCount": $itemsCount""")
            // Written the same way for export and safety backup; backups without it default to 0.
            append(""",""" + "\n" + """  "term": $term""")
            // Double quotes in hostName are backslash-escaped. For example, My "Till" is written
            // as My \"Till\".
            append(""",""" + "\n" + """  "hostName": "${hostName.replace("\"", "\\\"")}"""")
            append("\n}")
        }
    }

    /**
     * Entry names here are used both to write archives and to match entries when reading them.
     */
    companion object {
        const val APP_ID = "com.example.restaurantpos.v2"
        /**
         * Number of backup-before-restore ZIPs kept in filesDir after each safety backup.
         */
        private const val MAX_PRE_RESTORE = 5
        const val META_NAME = "meta.json"
        const val DB_ENTRY = "pos_db"
        const val SETTINGS_ENTRY = "pos_settings.json"
        const val IMAGES_DIR = "menu_images/"

        /**
         * Pure validation core: reads ZIP entries from [stream], checks meta.json
         * appId == [expectedAppId] and dbVersion <= [maxDbVersion].
         */
        fun validateBackupStream(
            stream: InputStream,
            expectedAppId: String = APP_ID,
            maxDbVersion: Int = PosDatabase.DATABASE_VERSION
        ): Result<BackupManifest> = runCatching {
            // Reuses an existing BufferedInputStream so that mark and reset work on it; mark(4)
            // allows the four peeked bytes to be replayed to ZipInputStream.
            val buffered = stream as? BufferedInputStream ?: BufferedInputStream(stream)
            buffered.mark(4)
            val magic = ByteArray(4)
            // An empty stream returns -1 and a short file returns fewer than 4, and both fail the
            // check below.
            val read = buffered.read(magic)
            buffered.reset()
            // Only the first two bytes are compared with the expected signature values.
            check(read >= 4 && magic[0].toInt() == 0x50 && magic[1].toInt() == 0x4B) { "Not a valid zip file" }

            var hasDb = false
            var metaContent: String? = null
            try {
                ZipInputStream(buffered).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        when (entry.name) {
                            DB_ENTRY -> hasDb = true
                            // The alternative name manifest.json is also accepted; if both entries
                            // are present, the later one in the archive wins.
                            META_NAME, "manifest.json" -> metaContent = zip.readBytes().toString(Charsets.UTF_8)
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            } catch (e: Exception) {
                // Archive read errors are reported as an invalid zip file.
                if (e !is IllegalStateException) error("Not a valid zip file: ${e.message ?: "corrupted archive"}")
                // error() always throws, so this line is reached only for an
                // IllegalStateException, which passes through with its message unchanged.
                throw e
            }
            check(hasDb) { "Invalid Demo Till backup: missing $DB_ENTRY" }
            val meta = checkNotNull(metaContent) { "Invalid Demo Till backup: missing $META_NAME" }
            // A root that parses but is not an object, such as an array, becomes null through as?
            // and is reported as malformed.
            val root = runCatching { Json.parseToJsonElement(meta) as? JsonObject }.getOrNull()
                ?: error("Invalid Demo Till backup: malformed $META_NAME")

            // toString on a string JsonPrimitive keeps its quotes, hence the trim: "\"com.x\""
            // becomes com.x. A missing key becomes an empty string and fails the comparison.
            val backupAppId = root["appId"]?.toString()?.trim(*charArrayOf('"')).orEmpty()
            check(backupAppId == expectedAppId) { "Backup appId mismatch: expected $expectedAppId, got '$backupAppId'" }

            // A numeric primitive prints as bare digits and parses; a missing or non-numeric value
            // falls to the next key and then to -1, which always passes the check below.
            val dbVersion = root["DATABASE_VERSION"]?.toString()?.toIntOrNull()
                ?: root["dbVersion"]?.toString()?.toIntOrNull()
                ?: -1
            // Example: a DATABASE_VERSION of 7 against a maxDbVersion of 6 fails here with the
            // newer-version message.
            check(dbVersion <= maxDbVersion) {
                val sourceVersion = root["versionName"]?.toString()?.trim(*charArrayOf('"')) ?: "unknown"
                "This backup was created by a newer app version (v$sourceVersion" +
                    "$dbVersion > $maxDbVersion). Please update Demo Till before restoring."
            }

            // Absent fields take defaults: the counts become -1, text fields become "?", and term
            // falls back to the hostTerm key, then to 0.
            BackupManifest(
                appId          = backupAppId,
                versionCode    = root["versionCode"]?.toString()?.toIntOrNull() ?: 0,
                versionName    = root["versionName"]?.toString()?.trim(*charArrayOf('"')) ?: "?",
                dbVersion      = dbVersion,
                exportedAt     = root["exportedAt"]?.toString()?.trim(*charArrayOf('"'))
                    ?: root["createdAt"]?.toString()?.trim(*charArrayOf('"'))
                    ?: "?",
                deviceModel    = root["deviceModel"]?.toString()?.trim(*charArrayOf('"')) ?: "?",
                ordersCount    = root["ordersCount"]?.toString()?.toIntOrNull() ?: -1,
                itemsCount     = root["itemsCount"]?.toString()?.toIntOrNull() ?: -1,
                term           = root["term"]?.toString()?.toLongOrNull()
                    ?: root["hostTerm"]?.toString()?.toLongOrNull() ?: 0L,
                hostName       = root["hostName"]?.toString()?.trim(*charArrayOf('"')).orEmpty()
            )
        }
    }
}
