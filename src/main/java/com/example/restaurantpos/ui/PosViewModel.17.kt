/*
 * Applies menu edits and online-order actions through the shared repository, and bumps private
 * version counters to mark that state changed. Each menu edit launches a coroutine that writes to
 * the repository, bumps `_menuVersion`, then may publish the menu to the site. Marking an online
 * order done reports it to the site, stores the outcome locally, bumps `_ticketsVersion`, updates
 * `_onlineStatus` and refreshes online orders.
 */
package com.example.restaurantpos.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.OnlineOrderClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosViewModel(app: Application) : ViewModel() {
    val repo: PosRepository = PosRepository.get(app)

    /**
     * Starts as a default `PosSettings`; `publishIfAuto` and `markOnlineOrderDoneInner` read its
     * value at the moment they run.
     */
    private val settings: MutableStateFlow<PosSettings> = MutableStateFlow(PosSettings())

    /**
     * Its number carries no data; it only rises by one after each menu write.
     */
    private val _menuVersion = MutableStateFlow(0)

    private val _ticketsVersion = MutableStateFlow(0)

    // Human-readable status of the online-order bridge (last sync / errors).
    private val _onlineStatus = MutableStateFlow("准备拉取钢市订单…")

    /**
     * `runCatching` turns any exception from reporting or storing into a failed `Result`; on
     * failure the status shows the message, or the class name if there is none, and the error goes
     * to `CrashLog`.
     */
    suspend fun markOnlineOrderDone(no: String, cashCollected: Double): Result<Unit> =
        runCatching {
            markOnlineOrderDoneInner(no, cashCollected)
        }.onFailure { e ->
            _onlineStatus.value = "登记失败：${e.message ?: e.javaClass.simpleName}"
            CrashLog.note("online", "登记送达失败：$no", e)
        }

    /**
     * 记录一张在线单的销售。
     * 返回一个 Result 以便上层给出成败提示。
     */
    suspend fun recordOnlineSale(o: OnlineOrderClient.Order): Result<Unit> = runCatching {
        repo.recordOnlineSale(o)
    }

    // Reports the order as done to the site, stores it locally (with whether the
    // site accepted it), then refreshes the online orders.
    private suspend fun markOnlineOrderDoneInner(no: String, cashCollected: Double) {
        val s = settings.value
        val ok = OnlineOrderClient.reportStatus(
            s.siteUrl, s.sitePublishKey, no, "done", cash = cashCollected
        )
        // Stored even when the site report fails; `reportedToSite` records whether `ok` was true.
        repo.setOnlineOrderStatus(no, "done", reportedToSite = ok, cashCollected = cashCollected)
        _ticketsVersion.value = _ticketsVersion.value + 1
        // The amount is formatted to two decimals, so 12.5 shows as 12.50.
        _onlineStatus.value = if (ok) "已登记送达：$no · 实收 $${"%.2f".format(cashCollected)}" else "本地记下了，但云端没回写成功（稍后会自动重试）"
        refreshOnlineOrders()
    }

    // Auto-push the menu to the website when the local menu changes.
    private fun publishIfAuto() {
        if (!settings.value.autoPublishMenu) return
        // Publishing is skipped unless both the site URL and the publish key are nonblank.
        if (settings.value.siteUrl.isBlank() || settings.value.sitePublishKey.isBlank()) return
        viewModelScope.launch { publishMenuToSite() }
    }

    fun upsertMenuItem(item: MenuItem) {
        viewModelScope.launch {
            repo.upsertMenuItem(item)
            // Bumped only after the repository write finishes, so the new version always follows
            // the stored change.
            _menuVersion.value += 1
            publishIfAuto()
        }
    }

    fun deleteMenuItem(id: String) {
        viewModelScope.launch {
            repo.deleteMenuItem(id)
            _menuVersion.value += 1
            publishIfAuto()
        }
    }

    fun togglePublished(id: String, publishOnline: Boolean) {
        viewModelScope.launch {
            repo.setMenuItemPublished(id, publishOnline)
            _menuVersion.value += 1
            publishIfAuto()
        }
    }

    fun toggleAvailable(id: String, available: Boolean) {
        viewModelScope.launch {
            repo.setMenuItemAvailable(id, available)
            _menuVersion.value += 1
            publishIfAuto()
        }
    }

}
