/*
 * Checks a remote JSON manifest for a newer build of the app, downloads its APK into the cache,
 * and offers it for installation through a notification and the system installer. check drives the
 * flow. It reads the installed version code, fetches and parses the manifest into Latest, and
 * compares the codes. It skips versions already recorded in SharedPreferences, then calls
 * downloadUpdate, which reuses or fetches update-{versionCode}.apk and keeps it only after the
 * sha256 check passes. Both notifications share one channel and one id, so each replaces the last,
 * and every public entry point swallows exceptions.
 */
package com.example.restaurantpos.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.example.restaurantpos.ui.T
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object AppUpdater {
    /** The system property pos.update.url points the manifest elsewhere (a loopback stand-in). */
    private val MANIFEST_URL: String
        get() = System.getProperty("pos.update.url") ?: "https://downloads.example/restaurantpos-latest.json"
    private const val PREFS_NAME = "app_updater"
    private const val KEY_LAST_NOTIFIED_VERSION = "last_notified_version"
    private const val CHANNEL_ID = "update"
    /**
     * One id for both the install and the failure notification, so posting either replaces
     * whichever is currently shown.
     */
    private const val NOTIF_ID = 5101

    private val json = Json {
        // Unknown keys are ignored, so the manifest may carry extra fields and only the fields
        // read below decide the result.
        ignoreUnknownKeys = true
    }

    /**
     * 解析 manifest，正常返回 Latest；任何字段缺失或类型错返回 null。
     */
    fun parseLatest(text: String): Latest? {
        return try {
            val root = json.parseToJsonElement(text)
            val obj = root as? JsonObject ?: return null
            // A versionCode that is missing, not an integer or out of Int range gives null, and
            // the whole manifest is rejected.
            val vc = obj["versionCode"]?.jsonPrimitive?.intOrNull ?: return null
            // contentOrNull is null only for a JSON null, so a numeric versionName such as 2 is
            // accepted as the text "2".
            val vn = obj["versionName"]?.jsonPrimitive?.contentOrNull ?: return null
            // 优先读 url，其次读 apkUrl
            val url = obj["url"]?.jsonPrimitive?.contentOrNull
                ?: obj["apkUrl"]?.jsonPrimitive?.contentOrNull
                ?: return null
            // Empty or whitespace strings pass the null checks above, so they are rejected here.
            if (vn.isBlank() || url.isBlank()) return null
            // sha256 缺失时解析为空串
            val sha = obj["sha256"]?.jsonPrimitive?.contentOrNull.orEmpty()
            Latest(vc, vn, url, sha)
        } catch (t: Throwable) {
            // This also covers malformed JSON and jsonPrimitive throwing when a field holds an
            // object or array.
            null
        }
    }

    fun shouldUpdate(currentCode: Int, latest: Latest?): Boolean {
        if (latest == null) return false
        // Strictly greater, so equal codes never update; for example, installed 42 and manifest 42
        // gives false, while manifest 43 gives true.
        return latest.versionCode > currentCode
    }

    fun getInstalledVersion(context: Context): Pair<String, Int> {
        return try {
            val pm = context.packageManager
            val pInfo = pm.getPackageInfo(context.packageName, 0)
            // The long version code keeps any major code in its upper 32 bits, and toInt keeps
            // only the lower 32 bits, which hold the plain versionCode.
            val versionCode = PackageInfoCompat.getLongVersionCode(pInfo).toInt()
            val versionName = pInfo.versionName ?: ""
            Pair(versionName, versionCode)
        } catch (t: Throwable) {
            // On failure the installed code reads as 0, so any manifest with a positive
            // versionCode counts as newer.
            Pair("", 0)
        }
    }

    fun fetchLatest(): Latest? {
        val t = fetchManifestJson() ?: return null
        return parseLatest(t)
    }

    /**
     * 从文件名 "update-{versionCode}.apk" 中提取 versionCode；不匹配时返回 0。
     */
    private fun File.updateVersionCode(): Int {
        val match = Regex("""update-(\d+)\.apk""").find(name)
        // For example, "update-57.apk" gives 57, while a name that does not match or overflows Int
        // gives 0.
        return match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    /**
     * 查找已下载的更新 APK（版本号最高的）。返回 null 表示无可用更新包。
     */
    fun getDownloadedUpdate(context: Context): File? {
        val dir = File(context.cacheDir, "apk")
        if (!dir.exists()) return null
        // listFiles returns null when the directory cannot be read, and empty files are skipped.
        // Files are ordered by numeric version code, then by modification time. For example,
        // update-10.apk beats update-9.apk, although it would lose in string order.
        return dir.listFiles { f -> f.name.startsWith("update-") && f.name.endsWith(".apk") }
            ?.filter { it.length() > 0 }
            ?.maxWithOrNull(compareBy({ it.updateVersionCode() }, { it.lastModified() }))
    }

    /**
     * 判定 cacheDir 中的旧 update 包是否可复用：
     * 必须用 manifest 提供的 expectedSha256 验证。
     */
    internal fun cachedUpdateUsable(file: File, expectedSha256: String): Boolean {
        if (!file.isFile || file.length() <= 0L) return false
        // A blank expected hash never lets a cached file be reused, so a file already on disk is
        // always checked against the manifest hash.
        if (expectedSha256.isBlank()) {
            // sha256 为空时拒绝复用
            return false
        }
        return ApkIntegrity.verify(file, expectedSha256)
    }

    /**
     * 下载 APK 到 cacheDir/apk/update-{versionCode}.apk，并做 sha256 校验。
     * 下载或校验失败返回 null。
     */
    fun downloadUpdate(context: Context, latest: Latest): File? {
        val dir = File(context.cacheDir, "apk")
        // The result of mkdirs is not checked, so a failure only shows up when downloadApk writes
        // into the directory.
        if (!dir.exists()) dir.mkdirs()
        val out = File(dir, "update-${latest.versionCode}.apk")
        // An existing non-empty file is kept only if it matches the manifest hash; otherwise it is
        // deleted so the download starts fresh.
        if (out.exists() && out.length() > 0) {
            // 先用 manifest sha256 验一次，不通过则删除后重新下载
            if (cachedUpdateUsable(out, latest.sha256)) {
                return out
            } else {
                out.delete()
            }
        }
        // downloadApk writes to a temp file and renames it, so out only exists here after the hash
        // has passed.
        return if (downloadApk(latest.url, out, latest.sha256) && out.exists() && out.length() > 0) {
            out
        } else {
            null
        }
    }

    /**
     * 通过 Intent.ACTION_VIEW 触发系统安装器，走 FileProvider + FLAG_GRANT_READ_URI_PERMISSION。
     * 同时发一条通知作为备份的手动安装入口。
     */
    fun launchInstall(context: Context, file: File, versionName: String = "", versionCode: Int = 0) {
        // The notification is posted before the installer is started, so the user still has a
        // manual entry point if startActivity throws.
        notifyInstall(context, file, versionName, versionCode)
        try {
            // getUriForFile throws unless a FileProvider with this authority is declared and
            // covers the cache path; the catch then silently skips the launch.
            val authority = context.packageName + ".fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is required because context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Throwable) {}
    }

    /**
     * 完整检查流程：拉 manifest → 比较 → 下载 → 通知。
     */
    fun check(context: Context) {
        try {
            val (_, currentCode) = getInstalledVersion(context)
            val latest = fetchLatest() ?: return
            if (!shouldUpdate(currentCode, latest)) return
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastNotified = p.getInt(KEY_LAST_NOTIFIED_VERSION, -1)
            // The default is -1. If 42 is stored and the manifest says 42, nothing is downloaded,
            // while 43 proceeds.
            if (lastNotified >= latest.versionCode) return
            val file = downloadUpdate(context, latest)
            if (file == null) {
                // 下载或校验失败 → 通知用户
                notifyVerificationFailed(context)
                return
            }
            notifyInstall(context, file, latest.versionName, latest.versionCode)
            // The version is stored only after the install notification is posted, so it is shown
            // once per version.
            p.edit().putInt(KEY_LAST_NOTIFIED_VERSION, latest.versionCode).apply()
        } catch (_: Throwable) {}
    }

    /**
     * 校验失败时发一条通知，文案说明已取消安装；通知不附带安装入口。
     */
    fun notifyVerificationFailed(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from Android O. Creating a channel with an existing
            // id again keeps the user's settings, so calling this repeatedly is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, T.tr("App update"), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(T.tr("App update"))
                .setContentText(T.tr("Update package verification failed, installation cancelled"))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIF_ID, notif)
        } catch (_: Throwable) {}
    }

    fun notifyInstall(context: Context, file: File, versionName: String = "", versionCode: Int = 0) {
        try {
            // 调用方未提供版本信息时，从文件名或 APK 包信息中推断
            var resolvedCode = versionCode
            var resolvedName = versionName
            if (resolvedCode <= 0) {
                // For example, "update-57.apk" gives 57. A name without that pattern gives 0, and
                // the code is then read from the APK below.
                resolvedCode = file.name.substringAfter("update-").substringBefore(".apk").toIntOrNull() ?: 0
            }
            if (resolvedName.isBlank()) {
                val apkInfo = try {
                    // This reads the APK file's own package info, and a file that cannot be parsed
                    // yields null.
                    context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                } catch (_: Throwable) { null }
                resolvedName = apkInfo?.versionName.orEmpty()
                // The APK's code is used only if the file name did not give one.
                if (resolvedCode <= 0 && apkInfo != null) {
                    resolvedCode = PackageInfoCompat.getLongVersionCode(apkInfo).toInt()
                }
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, T.tr("App update"), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            val authority = context.packageName + ".fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Using the version code as request code keeps PendingIntents for different versions
            // apart. FLAG_UPDATE_CURRENT refreshes the intent for the same version.
            val pi = PendingIntent.getActivity(
                context,
                resolvedCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // For example, resolvedName "2.3.1" gives a title ending in "v2.3.1"; without a name, a
            // generic title is used.
            val title = if (resolvedName.isNotBlank()) "${T.tr("New version")} v$resolvedName" else T.tr("New version available")
            val text = T.tr("Click to install")
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            nm.notify(NOTIF_ID, notif)
        } catch (_: Throwable) {}
    }

    private fun fetchManifestJson(): String? {
        return try {
            val url = URL(MANIFEST_URL)
            val conn = url.openConnection() as HttpURLConnection
            // Short timeouts, because the manifest is a small document.
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            conn.connect()
            try {
                // The return inside try still runs the finally block, so the connection is always
                // disconnected.
                if (conn.responseCode !in 200..299) return null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 下载 APK 并校验 sha256；失败即删除 tmp 文件，不把可疑包落到 targetFile。
     */
    private fun downloadApk(urlStr: String, targetFile: File, expectedSha256: String): Boolean { return try {
        // The temp file sits in the same directory as the target, so the later rename stays within
        // one directory.
        val tmp = File(targetFile.parentFile, targetFile.name + ".tmp")
        // Removes a temp file left behind by an earlier interrupted or failed download.
        if (tmp.exists()) tmp.delete()
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        // The read timeout limits each stalled read, not the whole transfer, so large APKs can
        // take longer than 60 seconds overall.
        conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        conn.connect()
        try {
            if (conn.responseCode !in 200..299) return false
            conn.inputStream.use { input ->
                tmp.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            conn.disconnect()
        }
        // An empty response body counts as a failed download.
        if (tmp.length() <= 0) {
            tmp.delete()
            return false
        }
        // sha256 校验不通过 → 删除暂存文件，不覆盖目标
        if (!ApkIntegrity.verify(tmp, expectedSha256)) {
            // Records a note under "update", with different text depending on whether the expected
            // hash was blank or simply did not match.
            CrashLog.note(
                "update",
                if (expectedSha256.isBlank()) "更新清单缺少 sha256，拒绝安装" else "更新包 sha256 不匹配，已删除"
            )
            tmp.delete()
            return false
        }
        // The old target is removed first so an existing file does not block the rename.
        if (targetFile.exists()) targetFile.delete()
        // If the rename fails, the file is copied and the temp file deleted. Success then depends
        // on the target existing and being non-empty.
        if (!tmp.renameTo(targetFile)) {
            tmp.copyTo(targetFile, overwrite = true)
            tmp.delete()
            return targetFile.exists() && targetFile.length() > 0
        }
        true
    } catch (_: Throwable) {
        // Any network or I/O exception reports false. A leftover temp file is removed at the start
        // of the next attempt.
        false
    }
    }
}
