/*
 * Finds hosts on the LAN by NSD (the service HostModeService registers), calling onFound for each
 * resolved host and onDone once after a bounded scan window.
 */
package com.example.restaurantpos.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper

/**
 * Runs one time-limited NSD scan for the service type that HostModeService registers. Each found
 * service is resolved, and every resolved host with an address goes to onFound. A main-thread
 * timer ends the scan and calls onDone. A test override skips NSD completely.
 */
object HostDiscovery {
    /**
     * HostModeService registers under this same type, so the host is advertised and searched for
     * under the same name.
     */
    const val SERVICE_TYPE = "_tabpos._tcp."
    private const val SCAN_WINDOW_MS = 3_000L

    data class DiscoveredHost(val name: String, val address: String, val port: Int)

    /** Test: replaces the NSD scan. */
    @Volatile internal var overrideForTest: (() -> List<DiscoveredHost>)? = null

    fun discover(context: Context, onFound: (DiscoveredHost) -> Unit, onDone: () -> Unit) {
        // With the override set, all results and onDone are delivered at once, inside this call.
        overrideForTest?.let { o -> o().forEach(onFound); onDone(); return }
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
        // With no NSD service, onDone fires at once and nothing is found.
        if (nsd == null) { onDone(); return }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // A resolve that throws is skipped, so the scan keeps going.
                runCatching {
                    nsd.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(s: NsdServiceInfo, code: Int) {}
                        override fun onServiceResolved(s: NsdServiceInfo) {
                            // A resolved service with no host address is dropped.
                            val addr = s.host?.hostAddress ?: return
                            onFound(DiscoveredHost(s.serviceName, addr, s.port))
                        }
                    })
                }
            }
        }
        // If discovery fails to start, onDone still fires after the window; stopping is attempted
        // only when it started.
        val started = runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }.isSuccess
        Handler(Looper.getMainLooper()).postDelayed({
            if (started) runCatching { nsd.stopServiceDiscovery(listener) }
            onDone()
        }, SCAN_WINDOW_MS)
    }
}
