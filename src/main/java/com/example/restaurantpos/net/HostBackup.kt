/*
 * Keeps this device in step with a host device on the local network: it finds hosts, authenticates
 * to them, pulls backup archives into private storage and publishes a shared connection status.
 * runDiscoveryAndBackup drives each cycle: discoverHosts, then fetchBackup or pingHost, both of
 * which go through authenticateAndHello and, when no device token exists or the PIN is rejected,
 * through pairWithHost. Fetched and applied snapshot times are kept in SharedPreferences, and
 * pendingSnapshot together with shouldAutoApply decide whether a fetched archive may be applied
 * without asking. The volatile timestamps and the status flow are shared by all of these paths.
 */
package com.example.restaurantpos.net

import android.content.Context
import android.net.Uri
import android.os.Build
import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SettingsStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipInputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Singleton, so the status flow and the volatile timestamps below are process-wide and shared by
 * every caller and coroutine.
 */
object HostBackup {
    // Connection status shared with observers; exposed read-only.
    internal val _connectionStatus = kotlinx.coroutines.flow.MutableStateFlow(HostConnectionStatus())
    val connectionStatus: kotlinx.coroutines.flow.StateFlow<HostConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Host term reported by the last /hello reply; it is written even when the host rejects the
     * request, so a stale host's term is still recorded.
     */
    @Volatile
    var lastSeenHostTerm: Long = 0L
    /**
     * Wall-clock time the last discovery found any host; 0 means never, which makes hasActiveLink
     * false in runDiscoveryAndBackup.
     */
    @Volatile
    var lastHostSeenMillis: Long = 0L
    /**
     * Time of the last successful fetch; 0 forces a fetch on the next cycle that finds a host.
     */
    @Volatile
    var lastBackupMillis: Long = 0L

    /**
     * Passing false only changes the status when this device was HOSTING, so a client's SEARCHING,
     * CONNECTED or ERROR status is never overwritten by leaving host mode.
     */
    fun updateHostingStatus(hosting: Boolean, hostName: String = Build.MODEL ?: "TabPOS", connectedClients: Int = 0) {
        if (hosting) {
            _connectionStatus.value = HostConnectionStatus(
                state = HostConnectionState.HOSTING,
                hostName = hostName,
                hostPort = HostServer.DEFAULT_PORT,
                lastSeenMillis = System.currentTimeMillis(),
                connectedClients = connectedClients
            )
        } else if (_connectionStatus.value.state == HostConnectionState.HOSTING) {
            // The DISCONNECTED status after hosting keeps the remembered term and timestamps, so
            // observers still see when the host was last reached.
            _connectionStatus.value = HostConnectionStatus(
                state = HostConnectionState.DISCONNECTED,
                hostTerm = lastSeenHostTerm,
                lastSeenMillis = lastHostSeenMillis,
                lastBackupMillis = lastBackupMillis
            )
        }
    }

    /**
     * All keys below live in one private preferences file, shared by the applied-snapshot and
     * fetched-snapshot records.
     */
    private const val SYNC_PREFS = "host_sync"
    private const val KEY_APPLIED_AT = "appliedExportedAt"
    private const val KEY_FETCHED_AT = "fetchedExportedAt"
    private const val KEY_FETCHED_FILE = "fetchedFile"

    /** exportedAt (epoch ms) of the last snapshot applied — 0 = never. */
    fun lastAppliedExportedAt(context: Context): Long =
        context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_APPLIED_AT, 0L)

    /**
     * A non-positive time is ignored, so an exportedAt that failed to parse never overwrites a
     * real applied time.
     */
    fun markSnapshotApplied(context: Context, exportedAtMs: Long) {
        if (exportedAtMs <= 0L) return
        context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_APPLIED_AT, exportedAtMs).apply()
    }

    /**
     * Pairs a fetched archive with its exportedAt time; built only by pendingSnapshot.
     */
    data class PendingSnapshot(val file: File, val exportedAtMs: Long)

    /** The last fetched snapshot, if its file is still on disk. */
    fun pendingSnapshot(context: Context): PendingSnapshot? {
        /**
         * Returns null unless both a path and a positive time were stored and the file still
         * exists.
         */
        val p = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
        val at = p.getLong(KEY_FETCHED_AT, 0L)
        val path = p.getString(KEY_FETCHED_FILE, null) ?: return null
        if (at <= 0L) return null
        val f = File(path)
        return if (f.isFile) PendingSnapshot(f, at) else null
    }

    /**
     * Records the archive as pending only when exportedAt parses to a positive time; otherwise the
     * earlier pending record stays in place.
     */
    internal fun recordFetchedSnapshot(context: Context, file: File, exportedAt: String) {
        val at = parseExportedAt(exportedAt)
        if (at <= 0L) return
        context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_FETCHED_AT, at)
            .putString(KEY_FETCHED_FILE, file.absolutePath)
            .apply()
    }

    /**
     * Marks the imported backup's own exportedAt as applied.
     */
    fun noteManualRestore(context: Context, uri: Uri) {
        // Any failure, whether an unreadable URI, a bad zip or bad JSON, is swallowed, and then
        // nothing is marked as applied.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { raw ->
                ZipInputStream(raw.buffered()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // Only meta.json is read and the scan stops at it; an archive without it
                        // leaves the applied time unchanged.
                        if (entry.name == "meta.json") {
                            val obj = org.json.JSONObject(zip.readBytes().toString(Charsets.UTF_8))
                            // Marking the backup's own export time means a later snapshot must be
                            // strictly newer than it before shouldAutoApply allows it.
                            markSnapshotApplied(context, parseExportedAt(obj.optString("exportedAt", "")))
                            break
                        }
                        entry = zip.nextEntry
                    }
                }
            }
        }
    }

    /** exportedAt wire string -> epoch ms; 0 when missing/unparseable (fail-safe: never auto-apply). */
    fun parseExportedAt(s: String): Long {
        // Blank input returns 0 before the formatter is built.
        if (s.isBlank()) return 0L
        // The literal 'Z' is parsed as text, so the UTC time zone must be set explicitly; for
        // example, "1970-01-01T00:00:10Z" gives 10000.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return runCatching { fmt.parse(s)?.time ?: 0L }.getOrDefault(0L)
    }

    /**
     * Auto-apply only when the snapshot is strictly newer than the last applied
     * one, there are no open tickets, and nothing was created locally since the
     * last applied snapshot.
     */
    fun shouldAutoApply(
        lastAppliedMs: Long,
        snapshotExportedAtMs: Long,
        maxLocalOrderCreatedMs: Long?,
        openTicketCount: Int
    ): Boolean {
        // Checks run in order, and any false result ends the evaluation; for example,
        // lastApplied=1000, snapshot=2000, no open tickets and a newest local order at 900 gives
        // true, while a newest local order at 1500 gives false.
        if (snapshotExportedAtMs <= 0L) return false
        if (snapshotExportedAtMs <= lastAppliedMs) return false
        if (openTicketCount > 0) return false
        // When nothing was ever applied, any local order blocks auto-apply, since there is no
        // applied time to compare against.
        if (lastAppliedMs <= 0L) return maxLocalOrderCreatedMs == null
        return maxLocalOrderCreatedMs == null || maxLocalOrderCreatedMs <= lastAppliedMs
    }

    /** Pure rule behind "assume host". */
    fun shouldOfferTakeover(nowMillis: Long, lastHostSeenMillis: Long, hasLocalBackup: Boolean): Boolean =
        com.example.restaurantpos.net.shouldOfferTakeover(nowMillis, lastHostSeenMillis, hasLocalBackup)

    /** Pure rule for takeover-by-restore terms. */
    fun nextTerm(seenTerm: Long, localTerm: Long): Long =
        com.example.restaurantpos.net.nextTerm(seenTerm, localTerm)

    /**
     * Holds both fetched archives and any other host-*.zip backups; it is created only by
     * fetchBackup.
     */
    fun getBackupDir(context: Context): File = File(context.filesDir, "host-backup")

    /**
     * Returns an empty list when the directory is missing or is not a directory.
     */
    fun listBackups(context: Context): List<File> {
        val dir = getBackupDir(context)
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        // Archives named host-fetch-<millis>.zip by fetchBackup match this filter; the newest
        // lastModified comes first, and ties go to the name that sorts later.
        return dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("host-") && it.name.endsWith(".zip") }
            ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            .orEmpty()
    }

    /**
     * Newest archive by the ordering above, or null when there are none.
     */
    fun getNewestBackup(context: Context): File? = listBackups(context).firstOrNull()

    /**
     * Feeds shouldOfferTakeover's hasLocalBackup argument.
     */
    fun hasLocalBackup(context: Context): Boolean = listBackups(context).isNotEmpty()

    suspend fun fetchBackup(
        context: Context,
        host: HostDiscovery.DiscoveredHost,
        pin: String,
        localTerm: Long,
        deviceName: String,
        deviceToken: String = ""
    ): Result<BackupManifest> = fetchBackup(
        context,
        host.address,
        host.port,
        pin,
        localTerm,
        deviceName,
        deviceToken
    )

    /**
     * For example, path "/backup" with query "term=3" gives the spec "/backup?term=3", while a
     * blank query gives the bare path.
     */
    fun buildEndpointUrl(
        hostAddress: String,
        hostPort: Int,
        path: String,
        query: String = ""
    ): URL {
        // The query is inserted as given, so callers must encode it first, as callHello does for
        // the device name.
        val spec = if (query.isBlank()) path else "$path?$query"
        return URL("http", hostAddress, hostPort, spec)
    }

    /**
     * Outcome of a successful /hello: the token that was accepted, plus the host's term and name.
     */
    internal data class HelloAuthResult(
        val token: String,
        val term: Long,
        val hostName: String
    )

    /**
     * Blocking network call that must run off the main thread; pingHost and fetchBackup wrap it in
     * Dispatchers.IO. It throws on any rejection, which those callers turn into a failed Result.
     */
    internal fun authenticateAndHello(
        context: Context,
        hostAddress: String,
        hostPort: Int,
        pin: String,
        localTerm: Long,
        deviceName: String,
        deviceToken: String = ""
    ): HelloAuthResult {
        val settingsStore = SettingsStore(context)
        /**
         * An explicit deviceToken takes precedence over the stored token.
         */
        var token = if (deviceToken.isNotBlank()) deviceToken else settingsStore.load().hostDeviceToken

        /**
         * Pairing happens up front only when no token exists and a PIN was supplied; with neither,
         * /hello is sent signed with a blank token.
         */
        if (token.isBlank() && pin.isNotBlank()) {
            token = pairWithHost(hostAddress, hostPort, pin, settingsStore, deviceName)
        }

        /**
         * Local helper that returns the parsed reply even for non-2xx codes, so rejection reasons
         * such as bad_pin can be read.
         */
        fun callHello(currentToken: String): JSONObject {
            // The same query string is both signed and placed in the URL, so the two always match.
            val query = "term=$localTerm&name=${java.net.URLEncoder.encode(deviceName, "UTF-8")}"
            val ts = System.currentTimeMillis()
            val nonce = java.util.UUID.randomUUID().toString()
            // The signature covers token, timestamp, nonce, method, path and query; a fresh nonce
            // and timestamp are used on every call.
            val sig = HostCrypto.sign(currentToken, ts, nonce, "GET", "/hello", query)
            val conn = buildEndpointUrl(hostAddress, hostPort, "/hello", query).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("X-TabPOS-Ts", ts.toString())
            conn.setRequestProperty("X-TabPOS-Nonce", nonce)
            conn.setRequestProperty("X-TabPOS-Sig", sig)

            try {
                val responseCode = conn.responseCode
                // Error codes are read from errorStream, since inputStream throws for them.
                val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }
                // A missing or non-JSON body becomes an IllegalStateException that names the HTTP
                // code.
                return runCatching { JSONObject(body ?: "") }.getOrElse {
                    throw IllegalStateException("Invalid JSON response from /hello (HTTP ${conn.responseCode})")
                }
            } finally {
                conn.disconnect()
            }
        }

        var helloJson = callHello(token)
        var accepted = helloJson.optBoolean("accepted", false)
        var reason = helloJson.optString("reason", "")

        /**
         * A bad_pin reply triggers exactly one re-pair and retry, and only when a PIN is
         * available; pairWithHost saves the new token.
         */
        if (!accepted && reason == "bad_pin" && pin.isNotBlank()) {
            token = pairWithHost(hostAddress, hostPort, pin, settingsStore, deviceName)
            helloJson = callHello(token)
            accepted = helloJson.optBoolean("accepted", false)
            reason = helloJson.optString("reason", "")
        }

        /**
         * A missing term defaults to 0, and a blank host name falls back to "host".
         */
        val hostTerm = helloJson.optLong("term", 0L)
        val hostName = helloJson.optString("hostName", "host").ifBlank { "host" }

        /**
         * Recorded before the acceptance check, so runDiscoveryAndBackup's ERROR status can show
         * the term a rejecting host reported.
         */
        lastSeenHostTerm = hostTerm
        if (!accepted) {
            // stale_host gets its own message holding both terms; every other rejection reports
            // the host's reason.
            if (reason == "stale_host") {
                throw IllegalStateException("stale_host: host term ($hostTerm) is older than local term ($localTerm)")
            }
            throw IllegalStateException("Host rejected /hello: $reason")
        }
        return HelloAuthResult(token = token, term = hostTerm, hostName = hostName)
    }

    /**
     * Two-round PIN pairing: /pair/init exchanges public values, and /pair/exchange exchanges
     * proofs and returns the device token sealed under the session key. Each step throws on any
     * missing or invalid field, so a token is saved only after every check passes.
     */
    private fun pairWithHost(
        hostAddress: String,
        hostPort: Int,
        pin: String,
        settingsStore: SettingsStore,
        clientName: String
    ): String {
        // Client state from this call is needed again for clientExchange, so both rounds must use
        // the same clientInit.
        val clientInit = HostPake.clientInit()

        val initReq = JSONObject().apply {
            put("clientName", clientName)
            put("clientPub", clientInit.clientPubHex)
        }
        val initBytes = initReq.toString().toByteArray(Charsets.UTF_8)
        val initUrl = buildEndpointUrl(hostAddress, hostPort, "/pair/init")
        val initConn = initUrl.openConnection() as HttpURLConnection
        initConn.requestMethod = "POST"
        initConn.connectTimeout = 10_000
        initConn.readTimeout = 15_000
        initConn.doOutput = true
        initConn.setRequestProperty("Content-Type", "application/json")
        val initJson = try {
            initConn.outputStream.use { it.write(initBytes) }

            // As in callHello, non-2xx bodies are read from errorStream and still parsed as JSON.
            val initCode = initConn.responseCode
            val initStream = if (initCode in 200..299) initConn.inputStream else initConn.errorStream
            val initBody = initStream?.bufferedReader()?.use { it.readText() }
            JSONObject(initBody ?: "")
        } finally {
            initConn.disconnect()
        }

        val sessionId = initJson.optString("sessionId", "")
        val salt = initJson.optString("salt", "")
        val serverPub = initJson.optString("serverPub", "")
        // Any missing init field aborts before the PIN is used in the exchange computation.
        if (sessionId.isBlank() || salt.isBlank() || serverPub.isBlank()) {
            throw IllegalStateException("Host rejected PAKE init or returned invalid parameters")
        }

        // The PIN enters only here, through HostPake; it is never placed in a request.
        val exchangeResult = HostPake.clientExchange(clientInit, pin, salt, serverPub)
            ?: throw IllegalStateException("Failed to compute PAKE exchange parameters")

        val exchangeReq = JSONObject().apply {
            put("sessionId", sessionId)
            put("clientProof", exchangeResult.clientM1Hex)
        }
        val exchangeBytes = exchangeReq.toString().toByteArray(Charsets.UTF_8)
        val exchangeUrl = buildEndpointUrl(hostAddress, hostPort, "/pair/exchange")
        val exchangeConn = exchangeUrl.openConnection() as HttpURLConnection
        exchangeConn.requestMethod = "POST"
        exchangeConn.connectTimeout = 10_000
        exchangeConn.readTimeout = 15_000
        exchangeConn.doOutput = true
        exchangeConn.setRequestProperty("Content-Type", "application/json")
        val exchangeJson = try {
            exchangeConn.outputStream.use { it.write(exchangeBytes) }

            val exchangeCode = exchangeConn.responseCode
            val exchangeStream = if (exchangeCode in 200..299) exchangeConn.inputStream else exchangeConn.errorStream
            val exchangeBody = exchangeStream?.bufferedReader()?.use { it.readText() }
            JSONObject(exchangeBody ?: "")
        } finally {
            exchangeConn.disconnect()
        }

        if (!exchangeJson.optBoolean("accepted", false)) {
            val r = exchangeJson.optString("reason", "pairing_failed")
            throw IllegalStateException("Host rejected pairing: $r")
        }

        val serverProof = exchangeJson.optString("serverProof", "")
        // The host's proof must equal the expected value (case-insensitive hex) before its payload
        // is trusted; a mismatch aborts and saves nothing.
        if (!serverProof.equals(exchangeResult.expectedServerM2Hex, ignoreCase = true)) {
            throw IllegalStateException("Host authentication failed: invalid server proof (possible rogue host)")
        }

        val sealedHex = exchangeJson.optString("sealedPayload", "")
        if (sealedHex.isBlank()) {
            throw IllegalStateException("Host accepted pairing but returned blank payload")
        }
        // Decodes hex two characters per byte; for example, "0aff" gives the bytes 0x0A and 0xFF
        // (-1 as a signed Byte).
        val sealed = sealedHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        // A failure to open the sealed bytes is rethrown with the underlying message so the status
        // can show it.
        val plainResult = runCatching { HostCrypto.open(exchangeResult.sessionKeyHex, sealed) }
        if (plainResult.isFailure) {
            throw IllegalStateException("Failed to decrypt device token from host: ${plainResult.exceptionOrNull()?.message}")
        }
        val token = String(plainResult.getOrThrow(), Charsets.UTF_8)
        if (token.isBlank()) {
            throw IllegalStateException("Decrypted token is blank")
        }

        // The token is persisted in settings, so later calls that pass no deviceToken reuse it
        // without pairing again.
        settingsStore.save(settingsStore.load().copy(hostDeviceToken = token))
        return token
    }

    suspend fun pingHost(
        context: Context,
        hostAddress: String,
        hostPort: Int,
        pin: String,
        localTerm: Long,
        deviceName: String,
        deviceToken: String = ""
    ): Result<Long> = withContext(Dispatchers.IO) {
        // Returns the host's term on success; any exception, including stale_host, becomes a
        // failed Result.
        runCatching {
            authenticateAndHello(context, hostAddress, hostPort, pin, localTerm, deviceName, deviceToken).term
        }
    }

    /**
     * Authenticates, downloads the sealed /backup, decrypts and validates it into the backup
     * directory (fetchBackupAttempt), and records it as the pending snapshot. Every failure is
     * returned as a failed Result rather than thrown.
     */
    suspend fun fetchBackup(
        context: Context,
        hostAddress: String,
        hostPort: Int,
        pin: String,
        localTerm: Long,
        deviceName: String,
        deviceToken: String = ""
    ): Result<BackupManifest> = withContext(Dispatchers.IO) {
        fetchBackupAttempt(context, hostAddress, hostPort, pin, localTerm, deviceName, deviceToken)
    }

    /**
     * Suspends until HostDiscovery calls onDone, then resumes with the hosts in the order they
     * were found; the first of them is what runDiscoveryAndBackup uses.
     */
    suspend fun discoverHosts(context: Context): List<HostDiscovery.DiscoveredHost> {
        return suspendCancellableCoroutine { cont ->
            val found = mutableListOf<HostDiscovery.DiscoveredHost>()
            HostDiscovery.discover(
                context = context,
                onFound = { host ->
                    if (found.none { it.address == host.address && it.port == host.port }) {
                        found += host
                    }
                },
                onDone = { cont.resume(found) }
            )
        }
    }

    /**
     * Steady-state host discovery step.  Discovers, validates term, pulls
     * backup if a host is found, updates the shared connection status.
     */
    suspend fun runDiscoveryAndBackup(context: Context, settings: PosSettings, forceCheck: Boolean = false) {
        // If this tablet is currently running the Host phone, do not attempt discovery
        // or pull itself as a client. Just update the status.
        if (settings.hostModeEnabled) {
            // A hosting device never discovers or fetches from itself; it only makes sure its
            // status says HOSTING.
            if (_connectionStatus.value.state != HostConnectionState.HOSTING) {
                updateHostingStatus(true)
            }
            return
        }

        val now = System.currentTimeMillis()
        val wasConnected = _connectionStatus.value.state == HostConnectionState.CONNECTED
        // A link counts as active when CONNECTED and a host was seen less than 3 minutes (180000
        // ms) ago; for example, one seen 2 minutes ago keeps the status CONNECTED during the
        // search instead of showing SEARCHING.
        val hasActiveLink = _connectionStatus.value.state == HostConnectionState.CONNECTED &&
            lastHostSeenMillis > 0L &&
            now - lastHostSeenMillis < 3 * 60 * 1000L
        if (!hasActiveLink) {
            _connectionStatus.value = _connectionStatus.value.copy(
                state = HostConnectionState.SEARCHING,
                errorMessage = ""
            )
        }

        // Suspends for the whole discovery, which is why the time is read again below.
        val hosts = discoverHosts(context)

        val discoveryDoneAt = System.currentTimeMillis()
        val best = hosts.firstOrNull()
        if (best != null) {
            lastHostSeenMillis = discoveryDoneAt
            
            // Fetch a fresh backup unless one was taken within the last 295 seconds.
            val shouldCheck = lastBackupMillis == 0L || (discoveryDoneAt - lastBackupMillis >= 295_000L)
            if (shouldCheck) {
                val fetchResult = fetchBackup(
                    context = context,
                    host = best,
                    pin = settings.hostModePin,
                    localTerm = settings.hostTerm,
                    deviceName = Build.MODEL ?: "TabPOS"
                )
                if (fetchResult.isSuccess) {
                    val finished = System.currentTimeMillis()
                    lastBackupMillis = finished
                    val manifest = fetchResult.getOrThrow()
                    // The manifest's term becomes both the remembered host term and the status's
                    // active term.
                    lastSeenHostTerm = manifest.term
                    _connectionStatus.value = HostConnectionStatus(
                        state = HostConnectionState.CONNECTED,
                        hostName = best.name.ifBlank { "Host" },
                        hostAddress = best.address,
                        hostPort = best.port,
                        hostTerm = manifest.term,
                        lastSeenMillis = finished,
                        lastBackupMillis = finished
                    )
                } else {
                    // Fetch failure replaces the status with ERROR carrying the failure message,
                    // and keeps the earlier term and backup time.
                    _connectionStatus.value = HostConnectionStatus(
                        state = HostConnectionState.ERROR,
                        hostName = best.name.ifBlank { "Host" },
                        hostAddress = best.address,
                        hostPort = best.port,
                        hostTerm = lastSeenHostTerm,
                        lastSeenMillis = lastHostSeenMillis,
                        lastBackupMillis = lastBackupMillis,
                        errorMessage = fetchResult.exceptionOrNull()?.message ?: "Connection failed"
                    )
                }
            } else {
                // Within the fetch interval, an existing CONNECTED status only has its timestamps
                // and address refreshed; a forced check, or any other state, goes to pingHost
                // instead.
                if (!forceCheck && _connectionStatus.value.state == HostConnectionState.CONNECTED) {
                    // Keep it CONNECTED and just update the last seen time
                    _connectionStatus.value = _connectionStatus.value.copy(
                        state = HostConnectionState.CONNECTED,
                        hostName = best.name.ifBlank { _connectionStatus.value.hostName },
                        hostAddress = best.address,
                        hostPort = best.port,
                        lastSeenMillis = discoveryDoneAt,
                        lastBackupMillis = lastBackupMillis,
                        errorMessage = ""
                    )
                } else {
                    // Lighter check: confirms the host without re-downloading the whole zip.
                    val pingResult = pingHost(
                        context = context,
                        hostAddress = best.address,
                        hostPort = best.port,
                        pin = settings.hostModePin,
                        localTerm = settings.hostTerm,
                        deviceName = Build.MODEL ?: "TabPOS"
                    )
                    if (pingResult.isSuccess) {
                        val term = pingResult.getOrThrow()
                        lastSeenHostTerm = term
                        _connectionStatus.value = HostConnectionStatus(
                            state = HostConnectionState.CONNECTED,
                            hostName = best.name.ifBlank { "Host" },
                            hostAddress = best.address,
                            hostPort = best.port,
                            hostTerm = term,
                            lastSeenMillis = discoveryDoneAt,
                            lastBackupMillis = lastBackupMillis
                        )
                    } else {
                        _connectionStatus.value = HostConnectionStatus(
                            state = HostConnectionState.ERROR,
                            hostName = best.name.ifBlank { "Host" },
                            hostAddress = best.address,
                            hostPort = best.port,
                            hostTerm = lastSeenHostTerm,
                            lastSeenMillis = lastHostSeenMillis,
                            lastBackupMillis = lastBackupMillis,
                            errorMessage = pingResult.exceptionOrNull()?.message ?: "Connection failed"
                        )
                    }
                }
            }
        } else {
            // With no host found, an active link is left as it is, so a single missed discovery
            // inside the 3-minute window does not show DISCONNECTED.
            if (!hasActiveLink) {
                _connectionStatus.value = HostConnectionStatus(
                    state = HostConnectionState.DISCONNECTED,
                    hostTerm = lastSeenHostTerm,
                    lastSeenMillis = lastHostSeenMillis,
                    lastBackupMillis = lastBackupMillis
                )
            }
        }

        // On the offline → connected transition, sync any orders saved while off.
        if (!wasConnected && _connectionStatus.value.state == HostConnectionState.CONNECTED) {
            // Runs only when this cycle moved the status into CONNECTED from any other state, not
            // on every connected cycle.
            OfflineOutboxSync.flushPendingInBackground(context, settings)
        }
    }
}
