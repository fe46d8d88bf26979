/*
 * Foreground service that runs the HostServer while this device is the host: it builds the server
 * from the settings, advertises it by NSD, publishes the HOSTING status with the client count, and
 * stops the server when the service ends or the server asks to stop.
 */
package com.example.restaurantpos.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Turns this device into the server for other devices. Each start command first promotes the
 * service to the foreground. The server is created only once, and only if no server exists yet.
 * After the server starts, a coroutine republishes its client count as the hosting status, and NSD
 * advertises the port. onDestroy undoes this in order: it unregisters NSD, stops the server,
 * cancels the collector scope and finally clears the hosting status. Callers use the companion
 * start and stop.
 */
class HostModeService : Service() {
    private var server: HostServer? = null
    private var nsdListener: NsdManager.RegistrationListener? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26; low importance keeps the ongoing notice
        // quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Host mode", NotificationManager.IMPORTANCE_LOW))
        }
        // Runs on every start command, before any setup that can fail, because a service launched
        // with startForegroundService must call startForeground.
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("Host mode")
            .setContentText("Serving other devices on port ${HostServer.DEFAULT_PORT}").setOngoing(true).build())
        // Repeated start commands reuse the running server, so a second one is never bound to the
        // same port.
        if (server == null) {
            // Settings are read only when the server is built; a change to the PIN or tokens takes
            // effect only after the service restarts.
            val s = SettingsStore(this).load()
            val repo = PosRepository(applicationContext)
            val srv = HostServer(applicationContext, repo, HostServer.DEFAULT_PORT, Build.MODEL ?: "TabPOS",
                s.hostModePin, s.hostAuthToken, s.hostPairedTokens)
            // Lets the server end the service; the resulting onDestroy stops it.
            srv.onStopRequested = { stopSelf() }
            // A failed start stops the service, leaves server null and asks the system not to
            // recreate the service.
            runCatching { srv.start() }.onFailure { stopSelf(); return START_NOT_STICKY }
            server = srv
            // Each emitted client count becomes a HOSTING status update; the collector ends when
            // onDestroy cancels the scope.
            scope.launch { srv._connectedClients.collect { HostBackup.updateHostingStatus(true, connectedClients = it) } }
            registerNsd()
        }
        return START_STICKY
    }

    private fun registerNsd() {
        val nsd = getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
        }
        val info = NsdServiceInfo().apply {
            // The device model is advertised, with a fixed fallback for a null model.
            serviceName = Build.MODEL ?: "TabPOS"
            serviceType = HostDiscovery.SERVICE_TYPE
            port = HostServer.DEFAULT_PORT
        }
        // The listener is kept only if registration did not throw, so onDestroy unregisters only
        // what was registered.
        if (runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }.isSuccess) nsdListener = listener
    }

    override fun onDestroy() {
        // Unregistration errors are ignored so that shutdown still reaches the server stop.
        nsdListener?.let { l -> runCatching { (getSystemService(Context.NSD_SERVICE) as NsdManager).unregisterService(l) } }
        server?.stop()
        server = null
        scope.cancel()
        // Cleared last, after the server and the collector are gone, so no later count update can
        // set it back to hosting.
        HostBackup.updateHostingStatus(false)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "host_mode"
        private const val NOTIFICATION_ID = 8765

        fun start(context: Context) {
            val intent = Intent(context, HostModeService::class.java)
            // On API 26 and up this obliges the service to call startForeground promptly, which
            // onStartCommand does first.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }

        fun stop(context: Context) {
            // Ends the service, which runs the onDestroy cleanup.
            context.stopService(Intent(context, HostModeService::class.java))
        }
    }
}
