/*
 * Restores local POS data from backups and handles app updates, moving each job onto the IO
 * dispatcher. Both restore paths go through the same backup manager call. The automatic path
 * accepts a host snapshot only after several checks pass. After a successful restore, it saves
 * adjusted settings, records the snapshot time and bumps the version counters. The update methods
 * turn checking and downloading into Result values and record download outcomes.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.Latest
import com.example.restaurantpos.data.RestoreSummary
import com.example.restaurantpos.net.RemotePosRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosViewModel : ViewModel() {
    // 在 IO 线程上：主机快照比上次套用的新、且本地没有更新的营业中订单时，自动套用该快照。
    suspend fun applyHostSnapshotIfEligible(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            // 远端仓库不套用主机快照。
            if (repo is RemotePosRepository) return@withContext false
            val host = com.example.restaurantpos.net.HostBackup.pendingSnapshot(context)
                ?: return@withContext false
            val lastApplied = com.example.restaurantpos.net.HostBackup.lastAppliedExportedAt(
                context
            )
            // The check is inclusive: if lastApplied is 1000 and the snapshot's exportedAtMs is
            // also 1000, it counts as already applied and is skipped.
            if (host.exportedAtMs <= lastApplied) return@withContext false
            // 本地有晚于上次套用时间的营业中订单时不动手；其余判断交给 HostBackup.shouldAutoApply。
            val newerOpenCount = repo.getOpenTickets().count { it.createdAt > lastApplied }
            // Because any newer open ticket exits here, shouldAutoApply always receives 0 for
            // localOpenOrderCount.
            if (newerOpenCount > 0) return@withContext false
            val localMaxCreatedAt = repo.maxOrderCreatedAt()
            if (!com.example.restaurantpos.net.HostBackup.shouldAutoApply(
                    lastAppliedExportedAt = lastApplied,
                    snapshotExportedAtMs = host.exportedAtMs,
                    localMaxCreatedAt = localMaxCreatedAt,
                    localOpenOrderCount = newerOpenCount
                )
            ) return@withContext false
            // When backupMgr is null, a fresh BackupManager is built from the given context.
            val manager = backupMgr ?: BackupManager(context)
            // Wrapping the snapshot file as a file Uri lets it use the same restore call as a
            // manual restore.
            val result = manager.restoreBackup(repo, android.net.Uri.fromFile(host.file))
            result.exceptionOrNull()?.let { e ->
                com.example.restaurantpos.data.CrashLog.note(
                    "pos", "自动套用主机快照失败（保留本地数据）", e
                )
                // Returning here skips markSnapshotApplied, so the same snapshot stays pending and
                // is tried again on the next call.
                return@withContext false
            }
            // 收尾：重开数据库连接、重读设置并保存（主机任期取较大值，不被快照里较旧的任期值回退）、
            // 切换界面语言、记下已套用的快照，并递增各版本号以刷新界面。
            repo.reopenDatabase()
            // clientMode is always forced off. For hostTerm, a restored value of 3 and a
            // lastSeenHostTerm of 5 give 5.
            val restoredSettings = repo.loadSettings().let {
                it.copy(
                    clientMode = false,
                    hostTerm = maxOf(it.hostTerm, com.example.restaurantpos.net.HostBackup.lastSeenHostTerm)
                )
            }
            saveSettings(restoredSettings)
            T.setLanguage(restoredSettings.uiLanguage)
            // Once this is recorded, later calls with the same exportedAtMs stop at the timestamp
            // check.
            com.example.restaurantpos.net.HostBackup.markSnapshotApplied(
                context, host.exportedAtMs
            )
            _usersExist.value = repo.hasUsers()
            _menuVersion.value++
            _catVersion.value++
            _tablesVersion.value++
            _ticketsVersion.value++
            _sectionsVersion.value++
            com.example.restaurantpos.data.CrashLog.note(
                "pos", "已自动套用主机快照（${host.file.name}）"
            )
            // Failures have already returned false above, so this is always true.
            result.isSuccess
        }

    // 从备份恢复，覆盖当前本地数据。
    suspend fun restoreBackup(context: Context, uri: Uri): Result<RestoreSummary> =
        withContext(Dispatchers.IO) {
            val manager = backupMgr ?: BackupManager(context)
            val result = manager.restoreBackup(repo, uri)
            // 手动恢复成功：记录到 HostBackup，并按恢复后的设置切换界面语言。
            if (result.isSuccess) {
                // This is only noted after a successful restore.
                com.example.restaurantpos.net.HostBackup.noteManualRestore(context, uri)
                // A failure to load settings or set the language is swallowed, so the successful
                // restore result is still returned.
                runCatching {
                    T.setLanguage(
                        repo.loadSettings().uiLanguage
                    )
                }
            }
            result
        }

    // 在 IO 线程检查是否有比当前版本更新的版本，错误以 Result 返回。
    suspend fun checkForUpdate(context: Context): Result<Latest> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null from checkLatest becomes a failure carrying the translated text, and
                // runCatching also captures any thrown error.
                Updater.checkLatest(Updater.currentVersion(context))
                    ?: error(T.currentServerText("No updates available"))
            }
        }

    // 在 IO 线程下载更新安装包。
    suspend fun downloadUpdate(context: Context, latest: Latest): Result<File> =
        withContext(Dispatchers.IO) {
            val result = Updater.download(context, latest)
            result.onFailure { e ->
                com.example.restaurantpos.data.CrashLog.record(
                    context, "下载更新失败", e
                )
            }
            // onSuccess returns the same result, so the download result is returned unchanged
            // after both hooks.
            result.onSuccess { com.example.restaurantpos.update.StagedUpdate.noteDownloaded(context) }
        }

}
