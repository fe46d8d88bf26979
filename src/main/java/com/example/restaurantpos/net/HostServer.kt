/*
 * The host's Ktor (CIO) server on port 8765: pairing, signed requests, the action endpoint that
 * runs each RemotePosRepository action on the local repository, the outbox replay with its
 * idempotency table, backups, the WebSocket session and the customer-display page.
 */
package com.example.restaurantpos.net

import android.content.ContentValues
import android.content.Context
import android.os.Build
import com.example.restaurantpos.data.OutboxAction
import com.example.restaurantpos.data.OutboxReplayResult
import com.example.restaurantpos.data.PosDatabase
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.SettingsStore
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.Frame
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Holds the host's shared in-memory state: token hashes, per-IP failure and init counters, pending
 * pairing sessions and seen nonces. The per-request handlers built in start read and change this
 * state through the methods below.
 */
class HostServer(
    val androidContext: Context?,
    val repository: PosRepository,
    val port: Int = DEFAULT_PORT,
    val hostName: String = Build.MODEL ?: "TabPOS",
    val expectedPin: String,
    val authToken: String = "",
    pairedTokenHashes: List<String> = emptyList(),
) {
    /**
     * RESERVED carries a reservation id. The two limit outcomes carry an empty id and leave the
     * pending table unchanged.
     */
    enum class ReservationOutcome { RESERVED, GLOBAL_LIMIT_EXCEEDED, IP_LIMIT_EXCEEDED }
    data class Reservation(val outcome: ReservationOutcome, val reservationId: String = "")
    /**
     * A pairing slot. While it is reserved, session is null. Once bound, it holds the PAKE
     * session. The at time is set at reservation and kept when bound, so the TTL counts from
     * reservation.
     */
    private class Pending(val ip: String, val at: Long, var session: HostPake.ServerSession? = null)

    /**
     * Ignores unknown keys so that events from peers with extra fields still decode. Also encodes
     * default values so that every field is sent.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    val _connectedClients = MutableStateFlow(0)
    val backupInProgress = AtomicBoolean(false)
    /**
     * Set by verifyAuthHeaders to the stored token hash whose signature matched, so later handlers
     * can tell which paired device made the call.
     */
    val matchedTokenAttr = AttributeKey<String>("matchedTokenHash")
    var onStopRequested: (() -> Unit)? = null

    /**
     * Starts with the paired hashes from settings. authToken, when not blank, is added as it is,
     * without hashing, and is compared like any stored hash.
     */
    private val tokenHashes = ConcurrentHashMap.newKeySet<String>().apply {
        addAll(pairedTokenHashes); if (authToken.isNotBlank()) add(authToken)
    }
    /**
     * IP to (failure count, window start time). An entry is cleared on success or when it triggers
     * a cooldown.
     */
    private val failures = ConcurrentHashMap<String, Pair<Int, Long>>()
    /**
     * IP to the time in milliseconds until which the IP is in cooldown.
     */
    private val cooldownUntil = ConcurrentHashMap<String, Long>()
    /**
     * IP to the times of pairing inits in roughly the last minute.
     */
    private val inits = ConcurrentHashMap<String, List<Long>>()
    /**
     * Keyed first by reservation id, then by session id once bindSession re-keys it.
     */
    private val pending = ConcurrentHashMap<String, Pending>()
    /**
     * Nonce to the time it was first accepted. Used to reject a signed request that is sent a
     * second time.
     */
    private val seenNonces = ConcurrentHashMap<String, Long>()
    /**
     * Serialises outbox replays so that the lookup of a tx id and the insert of its record are
     * never interleaved between requests.
     */
    private val replayMutex = Mutex()
    private var engine: ApplicationEngine? = null

    /**
     * Each route builds a fresh handler with this server and passes in the call. wait = false
     * makes start return at once while CIO serves in the background.
     */
    fun start() {
        engine = embeddedServer(CIO, port = port) {
            install(WebSockets)
            routing {
                get("/hello") { handleTermRequest(this) }
                // In the pairing and action routes, it is the request's subject, handed to the
                // handler with the call.
                post("/pair/init") { PairInitHandler(this@HostServer)(this, it) }
                post("/pair/exchange") { with(PinVerifyHandler(this@HostServer)) { handle(it) } }
                get("/backup") { HostServerBackupExport(this@HostServer)(this, it) }
                post("/v1/action") { HostServerPipelineAction(this@HostServer)(this, it) }
                webSocket("/ws") { ClientSessionHandler(this@HostServer).handle(this) }
                get("/") { respondHtml() }
                get("/cfd/state") { respondCustomerDisplay() }
            }
        }.start(wait = false)
    }

    /**
     * Stops the server with a 100 ms grace period and a 1 s hard timeout. engine is cleared so
     * that start can run again. If the server is not running, this does nothing.
     */
    fun stop() {
        engine?.stop(100, 1_000)
        engine = null
    }

    /** A newer host exists: leave host mode and stop. */
    suspend fun resetStaleHost() {
        // Host mode is persisted as off only when there is an Android context. The hosting status
        // and the stop still happen without one.
        androidContext?.let { ctx ->
            val store = SettingsStore(ctx)
            store.save(store.load().copy(hostModeEnabled = false))
        }
        HostBackup.updateHostingStatus(false)
        stopAfterDelay()
    }

    /**
     * The peer address as Ktor reports it for the call. This is the key for every per-IP limit
     * below.
     */
    fun getClientIp(call: ApplicationCall): String = call.request.origin.remoteHost

    /**
     * An IP with no cooldown entry counts as 0, which is never later than now.
     */
    fun isIpInCooldown(ip: String, now: Long): Boolean = (cooldownUntil[ip] ?: 0L) > now

    /**
     * Counts failures inside a 10-minute window that starts at the first failure. For example, an
     * IP with 4 failures in the window gets n = 4. Then n + 1 = 5 reaches MAX_FAILURES, so the IP
     * is blocked until now + 60 s and its counter is dropped. A stale window restarts at (0, now).
     */
    fun recordIpFailure(ip: String, now: Long) {
        val (n, since) = failures[ip]?.takeIf { now - it.second < FAILURE_WINDOW_MS } ?: (0 to now)
        failures[ip] = (n + 1) to since
        if (n + 1 >= MAX_FAILURES) { cooldownUntil[ip] = now + COOLDOWN_MS; failures.remove(ip) }
    }

    /**
     * A success forgets the failures, but leaves any cooldown already set in place.
     */
    fun recordIpSuccess(ip: String) { failures.remove(ip) }

    /**
     * compute makes the prune and the append atomic for each IP. Every call records now, even a
     * limited one. The 11th init within 60 s gives size 11 > 10 and is limited.
     */
    fun isInitRateLimited(ip: String, now: Long): Boolean {
        val recent = inits.compute(ip) { _, l -> (l.orEmpty().filter { now - it < 60_000L }) + now }!!
        return recent.size > MAX_INITS_PER_MINUTE
    }

    /**
     * Synchronized so that the pruning, both counts and the insert act as one step. Without it,
     * two calls could both pass a limit.
     */
    @Synchronized
    fun tryReserveSessionQuota(ip: String, now: Long): Reservation {
        // Drops slots older than SESSION_TTL_MS, whether bound or not, before counting. Abandoned
        // handshakes therefore free their quota after a minute.
        pending.entries.removeIf { now - it.value.at > SESSION_TTL_MS }
        if (pending.size >= MAX_PENDING) return Reservation(ReservationOutcome.GLOBAL_LIMIT_EXCEEDED)
        // Example: with 16 live slots, any IP gets GLOBAL_LIMIT_EXCEEDED. With 10 live slots, 4 of
        // them from this IP, it gets IP_LIMIT_EXCEEDED.
        if (pending.values.count { it.ip == ip } >= MAX_PENDING_PER_IP) return Reservation(ReservationOutcome.IP_LIMIT_EXCEEDED)
        val id = java.util.UUID.randomUUID().toString()
        pending[id] = Pending(ip, now)
        return Reservation(ReservationOutcome.RESERVED, id)
    }

    /**
     * Moves the slot from its reservation id to the session's id. If the reservation has already
     * expired or been released, nothing is stored and the session is not kept.
     */
    fun bindSession(reservationId: String, session: HostPake.ServerSession) {
        pending.remove(reservationId)?.let { pending[session.sessionId] = it.apply { this.session = session } }
    }

    fun releaseReservation(reservationId: String) { pending.remove(reservationId) }

    /**
     * Removing the session when it is fetched makes each pairing session usable once. A blank id
     * never matches.
     */
    fun removeSession(sessionId: String): HostPake.ServerSession? =
        if (sessionId.isBlank()) null else pending.remove(sessionId)?.session

    /** Keeps only the token's hash, in memory and in settings. */
    fun registerToken(token: String) {
        // Settings keep at most MAX_TOKENS distinct hashes, the last 32. distinct keeps the first
        // occurrence, so registering a hash that is already stored does not move it to the end.
        val hash = HostCrypto.tokenHash(token)
        tokenHashes.add(hash)
        androidContext?.let { ctx ->
            val store = SettingsStore(ctx)
            val s = store.load()
            store.save(s.copy(hostPairedTokens = (s.hostPairedTokens + hash).distinct().takeLast(MAX_TOKENS)))
        }
    }

    /** Checks X-TabPOS-Ts/Nonce/Sig against every stored token hash; the match goes in the call. */
    fun verifyAuthHeaders(call: ApplicationCall): Boolean {
        val h = call.request.headers
        // The timestamp, nonce and signature headers must all be present, and the nonce must not
        // be blank. Any missing header rejects the call.
        val ts = h["X-TabPOS-Ts"]?.toLongOrNull() ?: return false
        val nonce = h["X-TabPOS-Nonce"]?.takeIf { it.isNotBlank() } ?: return false
        val sig = h["X-TabPOS-Sig"] ?: return false
        val now = System.currentTimeMillis()
        // The timestamp may be up to 5 minutes off in either direction.
        if (kotlin.math.abs(now - ts) > SIG_WINDOW_MS) return false
        val method = call.request.httpMethod.value
        val path = call.request.path()
        val query = call.request.queryString()
        // Recomputes the signature over timestamp, nonce, method, path and query with each stored
        // hash. MessageDigest.isEqual compares the byte arrays in constant time. The first match
        // wins.
        val match = tokenHashes.firstOrNull { hash ->
            MessageDigest.isEqual(HostCrypto.signWithHash(hash, ts, nonce, method, path, query).toByteArray(), sig.toByteArray())
        } ?: return false
        // The nonce is checked only after a signature matches, so unsigned requests cannot fill
        // the table. Nonces older than the timestamp window can be dropped, because a request that
        // old already fails the timestamp check.
        seenNonces.entries.removeIf { now - it.value > SIG_WINDOW_MS }
        // putIfAbsent returns the earlier time if this nonce has been seen, and that rejects the
        // repeat.
        if (seenNonces.putIfAbsent(nonce, now) != null) return false
        call.attributes.put(matchedTokenAttr, match)
        return true
    }

    /**
     * The menu JSON is sent as a string inside a StateSnapshot event, so the event is JSON that
     * contains another JSON text.
     */
    suspend fun sendMenuSnapshot(session: DefaultWebSocketServerSession) {
        val menu = HostActionProtocol.menuItemsToJson(repository.getMenu()).toString()
        session.send(Frame.Text(json.encodeToString(HostEvent.serializer(), HostEvent.StateSnapshot(menu))))
    }

    /** Runs one RemotePosRepository action on the local repository. */
    suspend fun dispatchAction(j: JSONObject): Any? {
        // Each action reads its arguments from the same object as the action name. getString,
        // getLong and getInt throw when a key is missing, and that exception propagates to the
        // caller.
        val r = repository
        val p = HostActionProtocol
        fun s(k: String) = j.getString(k)
        // ns and nl map an explicit JSON null to a Kotlin null.
        fun ns(k: String): String? = if (j.isNull(k)) null else j.getString(k)
        fun nl(k: String): Long? = if (j.isNull(k)) null else j.getLong(k)
        fun strs(k: String) = p.stringsFromJson(j.getJSONArray(k))
        val action = j.optString("action")
        // For outbox-backed action names, the request object itself is the outbox item. Only its
        // row count is returned, not the full replay result.
        if (action in OutboxAction.OUTBOX_BACKED_ACTIONS) return replayOutboxItem(j).rows
        // Repository calls that return Unit are turned into null with .let { null }. Results that
        // are records go through HostActionProtocol. Primitive results are returned as they are.
        // Names that are not listed throw IllegalArgumentException.
        return when (action) {
            "replayOutboxItem" -> replayOutboxItem(j.getJSONObject("item")).toJson()
            "getMenu" -> p.menuItemsToJson(r.getMenu())
            "getMenuByCategory" -> p.menuItemsToJson(r.getMenuByCategory(s("category")))
            "findItemByBarcode" -> r.findItemByBarcode(s("code"))?.let(p::menuItemToJson)
            "getCategories" -> p.stringsToJson(r.getCategories())
            "getModifierGroups" -> p.groupsToJson(r.getModifierGroups())
            "getModifierOptions" -> p.optionsToJson(r.getModifierOptions(s("groupId")))
            "getModifierGroupsForItem" -> p.groupsToJson(r.getModifierGroupsForItem(s("itemId")))
            "findCoupon" -> r.findCoupon(s("code"))?.let(p::couponToJson)
            "getPayments" -> p.paymentsToJson(r.getPayments(s("orderId")))
            "getOrder" -> r.getOrder(s("id"))?.let(p::orderToJson)
            "getItemsForOrder" -> p.orderItemsToJson(r.getItemsForOrder(s("orderId")))
            "getTransactionHistory" -> p.ordersToJson(r.getTransactionHistory(nl("startMillis"), j.getInt("limit")))
            "getItemsForOrders" -> p.itemsByOrderToJson(r.getItemsForOrders(strs("orderIds")))
            "getPaymentsForOrders" -> p.paymentsByOrderToJson(r.getPaymentsForOrders(strs("orderIds")))
            "getOpenTickets" -> p.ordersToJson(r.getOpenTickets())
            "nextOrderSeq" -> r.nextOrderSeq(s("tabletNo"))
            "getTables" -> p.tablesToJson(r.getTables())
            "getKitchenTickets" -> p.kitchenTicketsToJson(r.getKitchenTickets())
            "setKitchenLineDone" -> r.setKitchenLineDone(j.getLong("lineId"), j.getBoolean("done"))
            "setTicketAllLinesDone" -> r.setTicketAllLinesDone(s("orderId"), j.getBoolean("done"))
            "fireKitchenLine" -> r.fireKitchenLine(j.getLong("lineId")).let { null }
            "fireAllKitchenLines" -> r.fireAllKitchenLines(s("orderId")).let { null }
            "fireCourse" -> r.fireCourse(s("orderId"), j.getInt("course")).let { null }
            "getSections" -> p.stringsToJson(r.getSections())
            "setTableStatus" -> r.setTableStatus(s("name"), s("status"))
            "saveCustomer" -> r.saveCustomer(p.customerFromJson(j.getJSONObject("customer"))).let { null }
            "getCustomers" -> p.customersToJson(r.getCustomers(j.getInt("limit")))
            "getCustomer" -> r.getCustomer(s("phone"))?.let(p::customerToJson)
            "applyCustomerLoyalty" -> p.customerToJson(r.applyCustomerLoyalty(s("phone"), j.getInt("pointsEarned"),
                j.getInt("pointsRedeemed"), j.getLong("spentCents"), s("name"), s("address")))
            "getUsers" -> p.usersToJson(r.getUsers())
            "hasUsers" -> r.hasUsers()
            "loginByPin" -> r.loginByPin(s("pin"))?.let(p::userToJson)
            "getUser" -> r.getUser(s("username"))?.let(p::userToJson)
            "authenticateSupervisor" -> r.authenticateSupervisor(s("pin"))
            "setOnlineOrderStatus" -> r.setOnlineOrderStatus(s("no"), s("status"), ns("error"),
                if (j.isNull("cashCollected")) null else j.getDouble("cashCollected"),
                if (j.isNull("synced")) null else j.getBoolean("synced")).let { null }
            "bumpOnlineTries" -> r.bumpOnlineTries(s("no")).let { null }
            "getOnlineOrder" -> r.getOnlineOrder(s("no"))?.let(p::onlineRowToJson)
            "recentOnlineOrders" -> p.onlineRowsToJson(r.recentOnlineOrders(j.getInt("limit")))
            "recordOnlineSale" -> r.recordOnlineSale(p.onlineOrderFromJson(j.getJSONObject("order"))).let { null }
            "findMenuItemByName" -> r.findMenuItemByName(s("name"))?.let(p::menuItemToJson)
            "getOrdersBetween" -> p.ordersToJson(r.getOrdersBetween(j.getLong("startMillis"), j.getLong("endMillis")))
            "getAllItemsBetween" -> p.orderItemsToJson(r.getAllItemsBetween(j.getLong("startMillis"), j.getLong("endMillis")))
            "maxOrderCreatedAt" -> r.maxOrderCreatedAt()
            "totalItemsSoldBetween" -> r.totalItemsSoldBetween(j.getLong("startMillis"), j.getLong("endMillis"))
            "onlineStats" -> (if (j.has("fromMillis")) r.onlineStats(j.getLong("fromMillis"), j.getLong("toMillis"))
                else r.onlineStats())?.let(p::onlineStatsToJson)
            "getMethodTotals" -> p.methodTotalsToJson(r.getMethodTotals(j.getLong("startMillis"), j.getLong("endMillis")))
            "getBestSellers" -> p.bestSellersToJson(r.getBestSellers(j.getLong("startMillis"), j.getLong("endMillis"), j.getInt("limit")))
            "getCoupons" -> p.couponsToJson(r.getCoupons())
            "upsertCoupon" -> r.upsertCoupon(p.couponFromJson(j.getJSONObject("coupon")))
            "deleteCoupon" -> r.deleteCoupon(s("code"))
            "updateCustomerPoints" -> r.updateCustomerPoints(s("phone"), j.getInt("points")).let { null }
            "deleteCustomer" -> r.deleteCustomer(s("phone"))
            "upsertMenuItem" -> r.upsertMenuItem(p.menuItemFromJson(j.getJSONObject("item")))
            "deleteMenuItem" -> r.deleteMenuItem(s("id"))
            "setMenuItemPublished" -> r.setMenuItemPublished(s("id"), j.getBoolean("publishOnline")).let { null }
            "setMenuItemAvailable" -> r.setMenuItemAvailable(s("id"), j.getBoolean("available"))
            "ensureCategories" -> p.stringsToJson(r.ensureCategories(strs("names")))
            "addCategory" -> r.addCategory(s("name")).let { null }
            "deleteCategory" -> r.deleteCategory(s("name"), ns("moveItemsTo"))
            "renameCategory" -> r.renameCategory(s("old"), s("new"))
            "setCategoryOrder" -> r.setCategoryOrder(strs("ordered")).let { null }
            "addSection" -> r.addSection(s("name"))
            "deleteSection" -> r.deleteSection(s("name"))
            "renameSection" -> r.renameSection(s("old"), s("new"))
            "addTable" -> r.addTable(s("name"), j.getInt("seats"), s("section"))
            "removeTable" -> r.removeTable(s("name"))
            "editTable" -> r.editTable(s("oldName"), s("newName"), j.getInt("seats"), s("section")).let { null }
            "transferTable" -> r.transferTable(s("fromTable"), s("toTable")).let { null }
            "mergeTables" -> r.mergeTables(s("sourceTable"), s("targetTable"), j.getBoolean("mergeTicketsIntoSingleOrder")).let { null }
            "addUser" -> r.addUser(s("username"), s("pin"), Role.valueOf(s("role")), s("displayName"))
            "upsertUser" -> r.upsertUser(s("username"), s("pin"), Role.valueOf(s("role")), s("displayName"))
            "updateUserRole" -> r.updateUserRole(s("username"), Role.valueOf(s("role"))).let { null }
            "changePin" -> r.changePin(s("username"), s("newPin"))
            "deleteUser" -> r.deleteUser(s("username"))
            "upsertModifierGroup" -> r.upsertModifierGroup(p.modifierGroupFromJson(j.getJSONObject("group")))
            "deleteModifierGroup" -> r.deleteModifierGroup(s("groupId"))
            "upsertModifierOption" -> r.upsertModifierOption(p.modifierOptionFromJson(j.getJSONObject("option")))
            "deleteModifierOption" -> r.deleteModifierOption(s("optionId"))
            "setItemModifierGroups" -> r.setItemModifierGroups(s("itemId"), strs("groupIds")).let { null }
            "getModifierGroupIdsForItem" -> p.stringsToJson(r.getModifierGroupIdsForItem(s("itemId")))
            "getCurrentShift" -> r.getCurrentShift()?.let(p::drawerShiftToJson)
            "openShift" -> p.drawerShiftToJson(r.openShift(s("openedBy"), j.getDouble("startingCash"), s("notes")))
            "recordDrawerTransaction" -> p.drawerTxToJson(r.recordDrawerTransaction(j.getLong("shiftId"), s("type"),
                j.getDouble("amount"), s("reason"), s("user")))
            "getDrawerTransactions" -> p.drawerTxsToJson(r.getDrawerTransactions(j.getLong("shiftId")))
            "calculateShiftReport" -> p.shiftReportToJson(r.calculateShiftReport(p.drawerShiftFromJson(j.getJSONObject("shift")),
                if (j.isNull("actualCashOverride")) null else j.getDouble("actualCashOverride")))
            "closeShift" -> p.shiftReportToJson(r.closeShift(j.getLong("shiftId"), j.getDouble("actualCash"), s("closedBy"), s("notes")))
            "getClosedShifts" -> p.drawerShiftsToJson(r.getClosedShifts(j.getInt("limit")))
            "getActiveTimecard" -> r.getActiveTimecard(s("userId"))?.let(p::timecardToJson)
            "getAllActiveTimecards" -> p.timecardsToJson(r.getAllActiveTimecards())
            "clockIn" -> p.timecardToJson(r.clockIn(s("userId"), s("userName"), ns("notes"), j.getLong("clockInTime")))
            "clockOut" -> r.clockOut(j.getLong("timecardId"), ns("notes"), j.getLong("clockOutTime"))
            "getTimecards" -> p.timecardsToJson(r.getTimecards(nl("start"), nl("end"), ns("userId")))
            "saveTimecard" -> r.saveTimecard(p.timecardFromJson(j.getJSONObject("timecard")))
            "deleteTimecard" -> r.deleteTimecard(j.getLong("id"))
            "importOrdersBatch" -> r.importOrdersBatch(p.importedOrdersFromJson(j.getJSONArray("batch")))
            else -> throw IllegalArgumentException("unknown action: $action")
        }
    }

    /** Applies an outbox write once per clientTxId; a repeat returns the stored result as a duplicate. */
    private suspend fun replayOutboxItem(item: JSONObject): OutboxReplayResult = replayMutex.withLock {
        // A blank or missing clientTxId skips both the duplicate lookup and the record, so such an
        // item is applied every time it arrives.
        val txId = item.optString("clientTxId")
        val action = HostActionProtocol.outboxActionFromJson(item)
        // Uses the repository's writable database directly for the applied-tx table.
        val db = repository.rawWriteHandle()
        if (txId.isNotBlank()) {
            // If this tx id is already recorded, the stored result is returned with duplicate =
            // true, and the write is not run again.
            db.rawQuery("SELECT result_json FROM ${PosDatabase.HOST_APPLIED_TX_TABLE} WHERE tx_id = ?", arrayOf(txId)).use { c ->
                if (c.moveToFirst()) return@withLock OutboxReplayResult.fromJson(JSONObject(c.getString(0))).copy(duplicate = true)
            }
        }
        val r = repository
        // Commit, split, transfer, merge and open-ticket delete count as 1 row. Paid-order delete,
        // refund and void return the repository's own count.
        val rows = when (action) {
            is OutboxAction.CommitOrder -> r.commitOrder(action.order, action.items, action.payments, action.stockMultiplier, action.tableUpdate, action.customer).let { 1 }
            is OutboxAction.CommitOrderEdit -> r.commitOrderEdit(action.order, action.items, action.payments, action.stockDeltas, action.tableUpdate, action.customer).let { 1 }
            is OutboxAction.SplitTicket -> r.splitTicket(action.checks, action.originalId, action.decrementStock, action.occupyTable).let { 1 }
            is OutboxAction.TransferTicket -> r.transferTicket(action.targetOrderId, action.newTable).let { 1 }
            is OutboxAction.MergeTickets -> r.mergeTickets(action.sourceIds, action.targetOrderId).let { 1 }
            is OutboxAction.DeleteOpenTicket -> r.deleteOpenTicket(action.targetOrderId).let { 1 }
            is OutboxAction.DeletePaidOrder -> r.deletePaidOrder(action.targetOrderId)
            is OutboxAction.RefundOrderWithStock -> r.refundOrderWithStock(action.targetOrderId, action.refundedBy, action.reason)
            is OutboxAction.VoidOrderWithStock -> r.voidOrderWithStock(action.targetOrderId, action.voidedBy, action.paid, action.reason)
        }
        // The record is written only after the repository call returns. If the call throws,
        // nothing is recorded and a retry with the same tx id runs the write again.
        val result = OutboxReplayResult(orderId = action.orderId, rows = rows)
        if (txId.isNotBlank()) {
            // The stored result_json is what a later duplicate gets back. For example, if a refund
            // first returned rows = 2, a resend with the same tx id returns rows = 2 with
            // duplicate = true.
            db.insert(PosDatabase.HOST_APPLIED_TX_TABLE, null, ContentValues().apply {
                put("tx_id", txId); put("action", action.name); put("order_id", action.orderId)
                put("result_json", result.toJson().toString()); put("applied_at", System.currentTimeMillis())
            })
        }
        result
    }

    companion object {
        const val DEFAULT_PORT = 8765
        /**
         * Five failures within FAILURE_WINDOW_MS put an IP into cooldown for COOLDOWN_MS.
         */
        private const val MAX_FAILURES = 5
        private const val FAILURE_WINDOW_MS = 10 * 60_000L
        private const val COOLDOWN_MS = 60_000L
        private const val MAX_INITS_PER_MINUTE = 10
        /**
         * Caps on unbound plus bound pairing slots, overall and per IP. Each slot lives for
         * SESSION_TTL_MS.
         */
        private const val MAX_PENDING = 16
        private const val MAX_PENDING_PER_IP = 4
        private const val SESSION_TTL_MS = 60_000L
        /**
         * Both the allowed clock skew of the timestamp and the retention time of nonces.
         */
        private const val SIG_WINDOW_MS = 5 * 60_000L
        /**
         * Upper bound on token hashes kept in settings.
         */
        private const val MAX_TOKENS = 32
    }
}
