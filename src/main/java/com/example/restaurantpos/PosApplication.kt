/*
 * Builds the process-wide repository and backup manager on first use. At process start it installs
 * crash recording, restores the UI language and starts background services chosen by the saved
 * settings. Settings are reloaded from SettingsStore at each decision point, each inside
 * runCatching, so a failure skips that step instead of crashing startup.
 */
package com.example.restaurantpos

import android.app.Application
import android.util.Log
import com.example.restaurantpos.data.AppUpdater
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.HealthMonitor
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.net.HostModeService
import com.example.restaurantpos.net.RemotePosRepository
import com.example.restaurantpos.service.OnlineOrderService
import com.example.restaurantpos.ui.T

/**
 * Process-wide singletons: the repository and the backup manager.
 */
class PosApplication : Application() {
    /**
     * Because this is lazy, the local or remote choice is fixed at first access for the life of
     * the process; a later settings change only takes effect after a restart.
     */
    val repository: PosRepository by lazy {
        // If this device is set up as a Client (a shared PIN is saved in
        // Settings, and it isn't itself the Host), route every read and write
        // through the Host's database instead of this device's own local one.
        // If the settings can't be loaded, fall back to the normal local
        // repository so a fresh install never hard-fails on this.
        val isClient = runCatching {
            val settings = SettingsStore(this).load()
            // For example, host mode off with PIN "1234" gives a client; host mode on gives local
            // whatever the PIN; a blank PIN gives local.
            !settings.hostModeEnabled && settings.hostModePin.isNotBlank()
        }.getOrDefault(false)
        if (isClient) RemotePosRepository(this) else PosRepository(this)
    }

    val backupManager: BackupManager by lazy { BackupManager(this) }

    override fun onCreate() {
        super.onCreate()
        // Installed first so uncaught exceptions from the rest of onCreate are logged and
        // recorded.
        installCrashHandler()
        CrashLog.install(this)
        // Restore the saved display language before any screen is created,
        // falling back to "auto" if the settings can't be loaded.
        T.setLanguage(
            runCatching { SettingsStore(this).load().uiLanguage }.getOrDefault("auto"),
        )
        // Both starts share one runCatching, so an exception from OnlineOrderService.start also
        // skips the host service check.
        runCatching {
            // Start the online-order sync whenever this restaurant is linked to
            // a storefront (a public URL + publisher key are saved).
            val s = SettingsStore(this).load()
            if (s.siteUrl.isNotBlank() && s.sitePublishKey.isNotBlank()) {
                OnlineOrderService.start(this)
            }
            // The opposite of the client test in repository: host mode enabled with a non-blank
            // PIN.
            if (s.hostModeEnabled && s.hostModePin.isNotBlank()) {
                HostModeService.start(this)
            }
        }
        // Start the health monitor.
        runCatching { HealthMonitor.start(this) }
        // Check for an app update on every launch, off the main thread so it
        // never delays startup.
        runCatching { Thread { runCatching { AppUpdater.check(applicationContext) } }.start() }
    }

    /**
     * Log and record any uncaught crash before the process dies, then hand off
     * to the previous handler.
     */
    private fun installCrashHandler() {
        // Captured before replacement so the new handler can chain to it; it may be null.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { Log.e("POSCRASH", throwable.stackTraceToString()) }
            // Logging and recording are each wrapped separately so one failing never blocks the
            // other or the hand-off.
            runCatching { CrashLog.record(this, thread, throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
