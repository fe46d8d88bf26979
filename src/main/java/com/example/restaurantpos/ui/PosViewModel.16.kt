/*
 * View model for the point-of-sale screen that keeps the current settings in a state flow and uses
 * them to push a store-state snapshot and to publish the menu to the ordering site, reporting
 * results through status flows. It also holds recent online orders read from the repository and
 * reloads them after every status change.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.OnlineOrderClient
import com.example.restaurantpos.service.RemoteControl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class PosViewModel(val repo: PosRepository, initialSettings: PosSettings) : ViewModel() {

    /**
     * Both cloud calls read this value once at their start, so a settings change made during a
     * call only affects the next call.
     */
    val settings = MutableStateFlow(initialSettings)

    // 点单网站相关（发布菜品到站点，扫码点餐网站读取展示）
    /** 发布动作的结果提示语。 */
    private val _publishStatus = MutableStateFlow("")

    // 最近一次「向点单网站同步状态」的时间戳（毫秒）。
    // 每次调用 [pushStateSnapshotToCloud] 成功时更新。
    private val _lastCloudSyncTime = MutableStateFlow(0L)
    /**
     * Stays 0 until the first successful push.
     */
    val lastCloudSyncTime: StateFlow<Long> = _lastCloudSyncTime

    /**
     * 立即把当前门店状态快照推送到点单网站。
     * 返回 (ok, msg)：ok=是否成功；msg=给用户展示的简短文案。
     * 同步成功时同时更新 _lastCloudSyncTime。
     */
    suspend fun pushStateSnapshotToCloud(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val s = settings.value
        // Returns before any snapshot or network work when either value is blank.
        if (s.siteUrl.isBlank() || s.sitePublishKey.isBlank()) {
            return@withContext false to "未配置站点地址或口令"
        }
        try {
            val body = RemoteControl.stateSnapshot(repo.context, repo, s)
            val ok = OnlineOrderClient.pushState(s.siteUrl, s.sitePublishKey, body)
            if (ok) {
                // Set only when pushState reports success; a failed push or an exception keeps the
                // previous time.
                _lastCloudSyncTime.value = System.currentTimeMillis()
                true to "同步成功"
            } else false to "云端返回失败"
        } catch (e: Exception) {
            // Exceptions with a null message fall back to the generic network text.
            false to (e.message ?: "网络连接失败")
        }
    }

    /**
     * 把当前菜单发布到「点单网站」，扫码点餐网页读取它展示与下单。需先在设置里配置 站点地址 + 发布口令。
     * 结果以 "✓ "/"✗ " 加发布返回的文案写入 _publishStatus。
     */
    suspend fun publishMenuToSite(): com.example.restaurantpos.net.SitePublisher.Result {
        val s = settings.value
        _publishStatus.value = "正在发布…"
        val url = s.siteUrl
        val key = s.sitePublishKey
        // 发布内容：菜单 + 分类 + 门店设置；点单网页据此展示。
        val r = com.example.restaurantpos.net.SitePublisher.publish(
            url, key,
            com.example.restaurantpos.net.SitePublisher.payload(
                repo.getMenu(), repo.getCategories(), s,
                android.os.Build.MODEL ?: "android"
            )
        )
        // A failed publish still reaches this line, because failure is read from r.ok rather than
        // thrown.
        _publishStatus.value = if (r.ok) "✓ ${r.message}" else "✗ ${r.message}"
        // 发布失败且已配置站点：写本机日志，便于导出排查。口令不入账。
        if (!r.ok && url.isNotBlank() && key.isNotBlank())
            com.example.restaurantpos.data.CrashLog.note("publish", "发布到点单网站失败：" + r.message)
        return r
    }

    // ── 线上订单后台 ──────────────
    // 当前展示的订单列表（由 recentOnlineOrders 提供）。
    val onlineOrders = MutableStateFlow<List<PosRepository.OnlineRow>>(emptyList())
    // 顶部状态行：拉单结果提示。
    val onlineStatus: StateFlow<String> = MutableStateFlow("")

    /**
     * 从数据库取最近 30 条线上单刷新列表；出错时置为空列表。
     */
    suspend fun refreshOnlineOrders() {
        // Any failure replaces the list with an empty one rather than keeping the old rows.
        onlineOrders.value = runCatching { repo.recentOnlineOrders(30) }.getOrElse { emptyList() }
    }

    /** 区间线上单统计。异常兜底空统计。 */
    suspend fun onlineStats(from: Long, to: Long): PosRepository.OnlineStats =
        runCatching { repo.onlineStats(from, to) }
            .getOrElse { PosRepository.OnlineStats(0, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0) }

    /** 改订单状态，之后立即重新拉列表刷新显示。 */
    suspend fun setOnlineOrderStatus(
        no: String, status: String, error: String = "",
        cash: Double? = null, synced: Boolean? = null
    ) {
        // If this throws, the refresh below is skipped and the exception reaches the caller.
        repo.setOnlineOrderStatus(no, status, error, cash, synced)
        refreshOnlineOrders()
    }

}
