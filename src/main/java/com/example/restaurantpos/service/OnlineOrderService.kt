/*
 * Background link to the ordering site, running while siteUrl and sitePublishKey are set. Each
 * round takes every pending order (when online orders are on): stores it (recordOnlineSale writes
 * online_orders and the open ticket), prints its ticket and reports printed/failed; re-sends
 * "done" reports the site did not accept; applies one queued site command and acknowledges it;
 * and pushes the store state every 5 minutes.
 */
package com.example.restaurantpos.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.example.restaurantpos.PosApplication
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.net.OnlineOrderClient
import com.example.restaurantpos.ui.buildOnlineOrderEscPosBytes
import com.example.restaurantpos.ui.connectAndPrint
import com.example.restaurantpos.ui.dialectFor
import com.example.restaurantpos.ui.parsePrinterKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OnlineOrderService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (loop?.isActive != true) loop = scope.launch {
            val repo = (application as PosApplication).repository
            var lastPush = 0L
            while (isActive) {
                val s = SettingsStore(this@OnlineOrderService).load()
                if (s.siteUrl.isBlank() || s.sitePublishKey.isBlank()) break
                runCatching { pollOnce(this@OnlineOrderService, repo, s) }
                    .onFailure { CrashLog.note("online", "线上单轮询失败", it) }
                val now = System.currentTimeMillis()
                if (now - lastPush >= PUSH_EVERY_MS && runCatching { pushState(this@OnlineOrderService, repo, s) }.getOrDefault(false)) lastPush = now
                delay(POLL_MS)
            }
            stopSelf()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val POLL_MS = 10_000L
        const val PUSH_EVERY_MS = 5 * 60_000L

        /** Outcome of the last take: "" when fine, else the site's or the network's error text. */
        val status = MutableStateFlow("")

        fun start(context: Context) {
            context.startService(Intent(context, OnlineOrderService::class.java))
        }

        /** One round: take and handle pending orders, retry done reports, apply one command. */
        suspend fun pollOnce(context: Context, repo: PosRepository, s: PosSettings) {
            val base = s.siteUrl; val key = s.sitePublishKey
            if (s.onlineOrdersEnabled) while (true) {
                val f = OnlineOrderClient.takePending(base, key)
                if (f.error.isNotEmpty() && f.error != status.value) CrashLog.note("online", "取单失败：${f.error}")
                status.value = f.error
                val o = f.order ?: break
                receive(context, repo, s, o)
            }
            // Done reports the site did not accept are sent again with the cash collected.
            repo.recentOnlineOrders(200).filter { it.status == "done" && !it.synced }.forEach {
                if (OnlineOrderClient.reportStatus(base, key, it.no, "done", cashCollected = it.cashCollected))
                    repo.setOnlineOrderStatus(it.no, "done", synced = true)
            }
            val cmd = OnlineOrderClient.fetchCommand(base, key) ?: return
            val (ok, msg) = runCatching { RemoteControl.applyCommand(context, repo, s, cmd) }
                .getOrElse { false to (it.message ?: it.javaClass.simpleName) }
            OnlineOrderClient.ackCommand(base, key, cmd.optString("id"), if (ok) "done" else "failed", msg)
        }

        private suspend fun receive(context: Context, repo: PosRepository, s: PosSettings, o: OnlineOrderClient.Order) {
            repo.recordOnlineSale(o)
            val printer = parsePrinterKey(s.selectedPrinter)
            val dialect = dialectFor(s)
            val printed = printer != null && runCatching {
                connectAndPrint(context, printer, buildOnlineOrderEscPosBytes(o, s, s.paperWidthMm, dialect), dialect.raster)
            }.getOrDefault(false)
            if (printed) {
                repo.setOnlineOrderStatus(o.no, "printed")
                OnlineOrderClient.reportStatus(s.siteUrl, s.sitePublishKey, o.no, "printed")
            } else {
                val err = if (printer == null) "no printer selected" else "print failed"
                repo.setOnlineOrderStatus(o.no, "failed", err)
                repo.bumpOnlineTries(o.no)
                OnlineOrderClient.reportStatus(s.siteUrl, s.sitePublishKey, o.no, "failed", err)
            }
        }

        /** Sends the store state snapshot; true when the site accepted it. */
        suspend fun pushState(context: Context, repo: PosRepository, s: PosSettings): Boolean =
            OnlineOrderClient.pushState(s.siteUrl, s.sitePublishKey, RemoteControl.stateSnapshot(context, repo, s))
    }
}
