/*
 * Keeps PosSettings as JSON in one app-private file. load never fails: it passes null to
 * PosSettings.fromJson when the file is missing or unreadable. loadOrNull logs read or parse
 * failures and returns null. save writes and syncs a temporary file, renames it over the real one,
 * then publishes the value to sharedSettings.
 */
package com.example.restaurantpos.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Local persistence for [PosSettings].
 *
 * Stores a single JSON file in app-private storage.
 */
class SettingsStore(private val context: Context) {

    private val file: File = File(context.filesDir, "pos_settings.json")

    /** Returns the persisted settings, or a fresh default if nothing is saved yet. */
    fun load(): PosSettings = PosSettings.fromJson(
        try {
            // A missing file and a read error both give null here.
            file.takeIf { it.exists() }?.readText()
        } catch (e: Exception) {
            null
        }
    )

    /**
     * 详细注释：读取或解析失败时返回 null。
     * 找不到文件视为首次启动并返回默认值。
     */
    fun loadOrNull(): PosSettings? {
        if (!file.exists()) return PosSettings().sanitized()
        val text = try {
            file.readText()
        } catch (e: Exception) {
            CrashLog.note("settings", "读取 pos_settings.json 失败", e)
            return null
        }
        return try {
            // Parsing once up front makes malformed text throw here, so the method returns null.
            JSONObject(text)
            PosSettings.fromJson(text)
        } catch (e: Exception) {
            CrashLog.note("settings", "pos_settings.json 解析失败", e)
            null
        }
    }

    /**
     * 详细注释：先完整写入同目录临时文件并 fsync，再 rename 覆盖正式文件。
     * 写失败会返回 false 并写崩溃日志。
     */
    fun save(settings: PosSettings): Boolean {
        val temporary = File(context.filesDir, "pos_settings.json.tmp")
        return try {
            val next = settings.sanitized()
            val bytes = next.toJson().toByteArray(Charsets.UTF_8)
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.flush()
                // Syncing before the rename keeps a half-written file from replacing the saved
                // one.
                output.fd?.sync()
            }
            if (!temporary.renameTo(file)) {
                // If the rename fails, this fallback overwrites the file in place and then removes
                // the temporary file.
                file.writeBytes(bytes)
                temporary.delete()
            }
            // This runs only after a successful write; any exception skips it and returns false.
            sharedSettings.value = next
            true
        } catch (e: Exception) {
            CrashLog.note("settings", "写入 pos_settings.json 失败", e)
            false
        }
    }

    companion object {
        /** Last successfully saved settings; null until the first save. */
        val sharedSettings: MutableStateFlow<PosSettings?> = MutableStateFlow(null)
    }
}
