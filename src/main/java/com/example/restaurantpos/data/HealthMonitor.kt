/*
 * Device health: start (from PosApplication) runs healthMonitorLoop and the cloud command poll in an
 * app-wide scope. check measures the signals that HealthActions has runbooks for, feeds them to a
 * HealthIncidentTracker, publishes the HealthSnapshot and schedules a HealSequenceJob for every
 * incident it newly opened; healSequence runs the runbook, up to three times, and logs each try.
 */
package com.example.restaurantpos.data

import android.content.Context
import com.example.restaurantpos.net.HostBackup
import com.example.restaurantpos.net.HostConnectionState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Turns five measured signals into tracked incidents and background repair attempts. start is
 * guarded so that only its first call launches the two endless loops on an IO scope with a
 * SupervisorJob, where a failing child leaves its siblings running. Each check call takes the
 * signals, updates the shared tracker under its lock, works out which incidents are new by
 * comparing open ids before and after, publishes a snapshot, and only then launches heal jobs.
 * healSequence is the retry helper: it runs a named runbook against freshly loaded settings.
 */
object HealthMonitor {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tracker = HealthIncidentTracker()
    private var started = false
    /**
     * Holds a default HealthSnapshot until the first check replaces it; each check swaps in a
     * whole new value.
     */
    val snapshot = MutableStateFlow(HealthSnapshot())

    @Synchronized
    fun start(app: Context) {
        if (started) return
        started = true
        // The application context is kept because these loops outlive any single screen.
        val ctx = app.applicationContext
        scope.launch { healthMonitorLoop(ctx) }
        scope.launch {
            // Nothing here cancels the scope, so this poll runs for the life of the process: first
            // immediately, then every 60 seconds.
            while (true) {
                // runCatching keeps one throwing poll from ending the loop.
                runCatching { CloudCommandPoller(ctx) }
                delay(60_000L)
            }
        }
    }

    fun signals(ctx: Context): List<HealthSignal> {
        // A null result means the settings file is unreadable; defaults stand in for the other
        // signals, while the null itself drives the Settings File signal.
        val s = SettingsStore(ctx).loadOrNull()
        val settings = s ?: PosSettings()
        // A client is a device with host mode off and a non-blank PIN; anything else counts as
        // standalone for the host and backup signals.
        val client = !settings.hostModeEnabled && settings.hostModePin.isNotBlank()
        val host = HostBackup.connectionStatus.value
        // Branch order matters: host mode first, then standalone, then client states; a client in
        // any state but CONNECTED or SEARCHING is CRIT.
        val hostSignal = when {
            settings.hostModeEnabled -> HealthSignal("Host Connection", if (host.state == HostConnectionState.HOSTING) HealthLevel.OK else HealthLevel.WARN, host.state.name)
            !client -> HealthSignal("Host Connection", HealthLevel.OK, "standalone")
            host.state == HostConnectionState.CONNECTED -> HealthSignal("Host Connection", HealthLevel.OK, host.hostAddress)
            host.state == HostConnectionState.SEARCHING -> HealthSignal("Host Connection", HealthLevel.WARN, "searching")
            else -> HealthSignal("Host Connection", HealthLevel.CRIT, "${host.state} ${host.errorMessage}".trim())
        }
        val newestBackup = HostBackup.getNewestBackup(ctx)
        // With no backup the age comes out huge, but the null branch below is tested first; a file
        // written 12 minutes ago gives 12, which is WARN.
        val backupAgeMin = (System.currentTimeMillis() - (newestBackup?.lastModified() ?: 0L)) / 60_000L
        val backupSignal = when {
            !client -> HealthSignal("Backup Sync", HealthLevel.OK, "not a client")
            newestBackup == null -> HealthSignal("Backup Sync", HealthLevel.CRIT, "no backup yet")
            backupAgeMin < 10 -> HealthSignal("Backup Sync", HealthLevel.OK, "${backupAgeMin}m")
            backupAgeMin < 30 -> HealthSignal("Backup Sync", HealthLevel.WARN, "${backupAgeMin}m")
            else -> HealthSignal("Backup Sync", HealthLevel.CRIT, "no backup for ${backupAgeMin}m")
        }
        val onlineSignal = when {
            !settings.onlineOrdersEnabled -> HealthSignal("Online Orders", HealthLevel.OK, "off")
            // When online orders are on, both the site URL and the publish key must be set.
            settings.siteUrl.isBlank() || settings.sitePublishKey.isBlank() -> HealthSignal("Online Orders", HealthLevel.CRIT, "site not configured")
            else -> HealthSignal("Online Orders", HealthLevel.OK, settings.siteUrl)
        }
        val freeMb = ctx.filesDir.usableSpace / (1024 * 1024)
        // Whole megabytes: under 100 is CRIT, 100 to 499 is WARN; for example 300 MB free is WARN.
        val storageLevel = if (freeMb < 100) HealthLevel.CRIT else if (freeMb < 500) HealthLevel.WARN else HealthLevel.OK
        // A readable store with no file on disk reports "defaults" rather than a fault.
        val settingsSignal = if (s == null) HealthSignal("Settings File", HealthLevel.CRIT, "pos_settings.json unreadable")
            else HealthSignal("Settings File", HealthLevel.OK, if (File(ctx.filesDir, "pos_settings.json").exists()) "ok" else "defaults")
        return listOf(hostSignal, backupSignal, onlineSignal, HealthSignal("Storage", storageLevel, "${freeMb}MB free"), settingsSignal)
    }

    /** One health pass; returns the heal jobs it launched. */
    fun check(ctx: Context): List<Job> {
        val now = System.currentTimeMillis()
        val signals = signals(ctx)
        // Before-set, feed and after-set share one lock, so two concurrent checks cannot both
        // report the same incident as newly opened.
        val opened = synchronized(tracker) {
            val before = tracker.incidents.filter { it.isOpen }.map { it.id }.toSet()
            tracker.feed(signals, now).forEach { CrashLog.note("health", it) }
            tracker.incidents.filter { it.isOpen && it.id !in before }
        }
        // The snapshot carries every tracker incident, open or closed, read under the lock again.
        snapshot.value = HealthSnapshot(now, signals, synchronized(tracker) { tracker.incidents })
        // Heals start only after the snapshot is published.
        return scheduleHeals(opened, ctx)
    }

    private fun scheduleHeals(opened: List<HealthIncident>, ctx: Context): List<Job> =
        opened.mapNotNull { inc ->
            val runbook = HealthActions.RUNBOOK_BY_SIGNAL[inc.signalKey] ?: return@mapNotNull null
            // Runs on the supervisor scope, so a failing heal job cancels neither other heals nor
            // the loops.
            scope.launch { HealSequenceJob(inc, runbook, ctx).run() }
        }

    /**
     * Settings load inside each attempt, so a throw counts as a failed try. Waits 10, 20 and then
     * 30 seconds after failures (60 seconds in total) before returning false.
     */
    suspend fun healSequence(incidentId: String, runbook: String, ctx: Context): Boolean {
        for (attempt in 1..3) {
            val (ok, msg) = runCatching { HealthActions.runByName(ctx, SettingsStore(ctx).load(), runbook) }
                .getOrElse { false to (it.message ?: "error") }
            CrashLog.note("health", "heal $incidentId $runbook #$attempt ok=$ok $msg")
            if (ok) return true
            delay(attempt * 10_000L)
        }
        return false
    }
}
