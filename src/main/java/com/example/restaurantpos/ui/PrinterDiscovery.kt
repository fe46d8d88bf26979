package com.example.restaurantpos.ui

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Finds printers automatically across every transport we can reach:
 *  - Bluetooth (already-paired devices)
 *  - USB (attached devices)
 *  - Network (DNS-SD / mDNS and a TCP port sweep) -> wired/WiFi ESC/POS printers
 */
object PrinterDiscovery {

    fun bluetoothPrinters(): List<DiscoveredPrinter> = try {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        if (!adapter.isEnabled) emptyList()
        else adapter.bondedDevices.mapNotNull { d ->
            val uuids = d.uuids
            // Devices without UUID info are kept; others only if they advertise the expected service UUID.
            if (uuids != null && uuids.none { it.uuid.toString().equals("00001101-0000-1000-8000-00805F9B34FB", ignoreCase = true) }) null
            else DiscoveredPrinter("bluetooth", d.name ?: "Bluetooth Printer", d.address)
        }
    } catch (_: SecurityException) { emptyList() } catch (_: Exception) { emptyList() }

    fun usbPrinters(context: Context): List<DiscoveredPrinter> = try {
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        usb.deviceList.values.map { dev ->
            DiscoveredPrinter("usb", dev.productName ?: "USB Printer", dev.deviceName)
        }
    } catch (_: Exception) { emptyList() }

    /** Returns true if ip:port accepts a TCP connection (printer present). */
    suspend fun probeNetwork(ip: String, port: Int = 9100): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(ip, port), 800)
            }
            true
        } catch (_: Exception) { false }
    }

    /**
     * Parse a manual target string.
     *  - "192.168.1.50"        -> TCP ESC/POS on default port 9100
     *  - "192.168.1.50:9101"   -> same host, explicit port
     * Returns null if the input isn't a plausible host/IP.
     */
    fun parseManualTarget(raw: String): Pair<String, Int>? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        val (host, port) = when {
            t.contains(':') -> {
                val parts = t.split(":")
                if (parts.size != 2) return null
                val p = parts[1].toIntOrNull() ?: return null
                if (p !in 1..65535) return null
                Pair(parts[0], p)
            }
            else -> Pair(t, 9100)
        }
        if (host.isEmpty() || !host.matches(Regex("[A-Za-z0-9.-]+"))) return null
        // basic IPv4 sanity: only all-numeric four-part hosts are range-checked
        host.split(".").let { oct ->
            if (oct.size == 4 && oct.all { seg -> seg.isNotEmpty() && seg.all { it.isDigit() } }) {
                if (oct.any { seg -> (seg.toIntOrNull() ?: 256) !in 0..255 }) return null
            }
        }
        return Pair(host, port)
    }

    /** Enumerate the local /24 host IPs (1..254) for a given device IP, best-effort. */
    fun subnet24(localIp: String): List<String> {
        val parts = localIp.split(".")
        if (parts.size != 4 || parts.any { it.isEmpty() || !it.all { c -> c.isDigit() } ||
                    (it.toIntOrNull() ?: 256) !in 0..255 }) return emptyList()
        val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
        return (1..254).map { "$prefix.$it" }
    }

    /** The device's IPv4 address (non-loopback), or null. */
    fun localIpv4(): String? { return try {
        val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
        for (iface in ifaces) {
            if (iface.isLoopback || !iface.isUp) continue
            for (a in iface.inetAddresses) {
                if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                    return a.hostAddress
                }
            }
        }
        null
    } catch (_: Exception) { null } }

    /** Address whose /24 [sweep9100] probes; null means the device's own IPv4. */
    @Volatile var sweepFrom: String? = null

    /**
     * Best-effort LAN sweep: probe every host on the device's /24 for an open
     * ESC/POS port, with limited concurrency and a short per-host timeout.
     * Emits each found printer to [onFound] as it connects, then calls [onDone]
     * with the total count.
     */
    suspend fun sweep9100(
        onFound: (DiscoveredPrinter) -> Unit,
        onDone: (Int) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val local = sweepFrom ?: localIpv4()
        val targets = local?.let { subnet24(it) } ?: emptyList()
        if (targets.isEmpty()) {
            withContext(Dispatchers.Main) { onDone(0) }
            return@withContext
        }

        val semaphore = kotlinx.coroutines.sync.Semaphore(50) // cap concurrent probes
        val found = AtomicInteger(0)

        coroutineScope {
            targets.map { host ->
                async {
                    semaphore.acquire()
                    try {
                        val open = try {
                            Socket().use { s -> s.connect(InetSocketAddress(host, 9100), 500) }
                            true
                        } catch (_: Exception) { false }
                        if (open) {
                            found.incrementAndGet()
                            val p = DiscoveredPrinter("network", "TCP Printer · $host", host, 9100)
                            withContext(Dispatchers.Main) { onFound(p) }
                        }
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
        }
        withContext(Dispatchers.Main) { onDone(found.get()) }
    }

    /**
     * Discover network printers via mDNS/DNS-SD. Calls [onFound] for each printer
     * that resolves, then [onDone] once the scan window ends. Only finds printers
     * that advertise one of the listed service types.
     */
    fun discoverNetwork(
        context: Context,
        onFound: (DiscoveredPrinter) -> Unit,
        onDone: () -> Unit,
    ) {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: run {
            onDone(); return
        }

        val types = listOf("_pdl-datastream._tcp.", "_ipp._tcp.", "_printer._tcp.")
        var active = types.size
        val seen = mutableSetOf<String>()

        // NsdManager refuses a listener that is still in use, so each resolve and each
        // service type gets a listener of its own.
        fun resolveListener() = object : NsdManager.ResolveListener {
            override fun onResolveFailed(s: NsdServiceInfo, code: Int) {}
            override fun onServiceResolved(s: NsdServiceInfo) {
                val host = s.host?.hostAddress ?: return
                if (seen.add(host)) {
                    onFound(DiscoveredPrinter("network", s.serviceName, host, s.port))
                }
            }
        }

        fun discoveryListener() = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (--active == 0) onDone()
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (--active == 0) onDone()
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                try {
                    nsd.resolveService(serviceInfo, resolveListener())
                } catch (_: Exception) {}
            }
        }

        val discoveryListeners = types.associateWith { discoveryListener() }
        types.forEach { type ->
            try {
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discoveryListeners.getValue(type))
            } catch (_: Exception) {
                if (--active == 0) onDone()
            }
        }

        Handler(Looper.getMainLooper()).postDelayed({
            discoveryListeners.values.forEach { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} }
            onDone()
        }, 8000)
    }
}
