/*
 * Holds the state this PosRepository subclass uses to reach a remote host: the last working
 * endpoint, a test hook, when discovery last failed, and the retry-window setting (the action
 * path and timeouts live in HostActionClient).
 */
package com.example.restaurantpos.net

import android.content.Context
import android.os.Build
import com.example.restaurantpos.data.BestSeller
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.DrawerTransaction
import com.example.restaurantpos.data.KitchenTicket
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.MethodTotal
import com.example.restaurantpos.data.ModifierGroup
import com.example.restaurantpos.data.ModifierOption
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.RestaurantTable
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.data.ShiftReport
import com.example.restaurantpos.data.SplitCheck
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject


class RemotePosRepository(context: Context) : PosRepository(context) {

    /** Son başarılı endpoint'in cache'i. */
    @Volatile private var cachedEndpoint: HostEndpoint? = null

    /** Test: discover yerine bu endpoint'i döndür. */
    internal var endpointOverrideForTest: (suspend () -> HostEndpoint?)? = null

    /** Negative-cache: son başarısız discover zamanı. */
    @Volatile
    private var lastDiscoverFailAt: Long = 0L

    /**
     * A coroutine Mutex suspends waiting callers instead of blocking their threads.
     */
    private val endpointMutex = Mutex()

    companion object {
        // A 30-second window in milliseconds, matched with lastDiscoverFailAt.
        private const val DISCOVER_NEGATIVE_TTL_MS = 30_000L

        /**
         * Plans a mirror of the host's tables, matched by name:
         *   first  — host tables the local list has no table of that name for
         *   second — host tables whose seats or section differ from the local table
         *   third  — names of local tables the host no longer has
         */
        @androidx.annotation.VisibleForTesting
        internal fun tableMirrorPlan(
            local: List<com.example.restaurantpos.data.RestaurantTable>,
            host: List<com.example.restaurantpos.data.RestaurantTable>,
        ): Triple<List<com.example.restaurantpos.data.RestaurantTable>,
                  List<com.example.restaurantpos.data.RestaurantTable>,
                  List<String>> {
            // associateBy keeps the last table for a repeated name, so duplicate names collapse
            // into one entry.
            val localByName = local.associateBy { it.name }
            val hostByName = host.associateBy { it.name }
            val newTables = host.filter { !localByName.containsKey(it.name) }
            val changedTables = host.filter { h ->
                val prev = localByName[h.name]
                // Only names present on both sides can count as changed, so a table never appears
                // in both the new and the changed lists.
                prev != null && (prev.seats != h.seats || prev.section != h.section)
            }
            // Set difference. For local {A, B} and host {B, C}, this gives [A], and newTables
            // gives [C].
            val removedNames = (localByName.keys - hostByName.keys).toList()
            return Triple(newTables, changedTables, removedNames)
        }

        /**
         * Plans a mirror of the host's menu: host items that are new or differ from
         * the local item with the same id, and ids of local items the host no longer has.
         * Identical menus yield two empty lists.
         */
        @androidx.annotation.VisibleForTesting
        internal fun menuMirrorPlan(
            local: List<com.example.restaurantpos.data.MenuItem>,
            host: List<com.example.restaurantpos.data.MenuItem>,
        ): Pair<List<com.example.restaurantpos.data.MenuItem>, List<String>> {
            val localById = local.associateBy { it.id }
            val hostIds = host.map { it.id }.toSet()
            // A host item with no local match compares against null and is upserted. A matched
            // item is upserted only when equals reports a difference.
            val toUpsert = host.filter { localById[it.id] != it }
            val toDelete = localById.keys.filter { it !in hostIds }
            return toUpsert to toDelete
        }
    }

    /**
     * Repository that sends actions to the host device. The host endpoint is found from
     * the cache, a test override, the connection status, or discovery and ping; calls fall
     * back to a supplied local path when no endpoint is available.
     */
    suspend fun currentEndpoint(): HostEndpoint? = endpoint()

    private suspend fun endpoint(): HostEndpoint? {
        return endpointMutex.withLock {
            endpointOverrideForTest?.let { return@withLock it() }
            // Because withLock is inline, this returns from endpoint() and skips the rest of the
            // lookup; the lock is still released.
            cachedEndpoint?.let { return it }
            val store = SettingsStore(context)
            val st = HostBackup.connectionStatus.value
            var addr = st.hostAddress
            // A port of zero or less falls back to 8765.
            var port = st.hostPort.takeIf { it > 0 } ?: HostServer.DEFAULT_PORT
            if (addr.isBlank()) {
                val now = System.currentTimeMillis()
                // Example: a failure at 100000 ms makes a call at 120000 return null (20000 <
                // 30000), while a call at 131000 tries discovery again.
                if (lastDiscoverFailAt > 0 && now - lastDiscoverFailAt < DISCOVER_NEGATIVE_TTL_MS) {
                    return null   // cooldown after a failed lookup
                }
                val discovered = withContext(Dispatchers.IO) { HostBackup.discoverHosts(context) }
                // Only the first discovered host is used; an empty result starts the cooldown.
                val pick = discovered.firstOrNull() ?: run {
                    lastDiscoverFailAt = System.currentTimeMillis()
                    return null
                }
                addr = pick.address
                port = pick.port
            }
            val settings = store.load()
            val pin = settings.hostModePin
            val deviceName = Build.MODEL ?: "TabPOS"
            var token = settings.hostDeviceToken
            if (token.isBlank()) {
                // No saved token yet: ping the host, then read the token again from settings
                val result = HostBackup.pingHost(context, addr, port, pin, settings.hostTerm, deviceName)
                // A failed ping or a missing token also sets the failure time, but the cooldown
                // only blocks later calls that need discovery.
                if (result.isFailure) { lastDiscoverFailAt = System.currentTimeMillis(); return null }
                token = store.load().hostDeviceToken
                if (token.isBlank()) { lastDiscoverFailAt = System.currentTimeMillis(); return null }
            }
            HostEndpoint(addr, port, token).also { cachedEndpoint = it }
        }
    }

    private fun clearEndpoint() {
        cachedEndpoint = null
    }

    /**
     * Posts the action to the host and parses the reply, or runs fallback when no endpoint is
     * found or the post fails.
     */
    private suspend fun <T> callOrFallback(
        action: String,
        params: JSONObject,
        parse: (Any?) -> T,
        fallback: suspend () -> T
    ): T {
        // An exception during lookup counts as no endpoint.
        val ep = try { endpoint() } catch (_: Exception) { null }
        if (ep == null) return fallback()
        try {
            // Posts a copy of params, so adding "action" leaves the caller's object unchanged.
            return parse(HostActionClient.post(ep, JSONObject(params.toString()).put("action", action)))
        } catch (e: IllegalArgumentException) {
            // Argument errors reach the caller, with no fallback and the cached endpoint kept.
            throw e
        } catch (e: Exception) {
            // Any other failure drops the cached endpoint, so the next call looks it up again.
            clearEndpoint()
            return fallback()
        }
    }

    /**
     * Repository that sends writes to the host through callOrEnqueue, while its super calls keep
     * reaching the base PosRepository implementation.
     */

    /**
     * Offline-first wrapper: POST `action` to the host; if no host endpoint is available or the
     * call fails, persist the write to the outbox and return the caller's local-only [fallback]
     * result. An [IllegalArgumentException] (the server rejected it) rethrows so the caller can
     * roll back its optimistic state.
     */
    private suspend fun <T> callOrEnqueue(action: String, params: JSONObject, orderId: String?, parse: (Any?) -> T, fallback: suspend () -> T): T {
        // Each call gets a fresh id, so the payload carries the same clientTxId whether it reaches
        // the host or is stored in the outbox.
        val clientTxId = java.util.UUID.randomUUID().toString()
        // Copying params through toString before adding action and clientTxId leaves the caller's
        // JSONObject unmodified.
        val payload = JSONObject(params.toString()).put("action", action).put("clientTxId", clientTxId)
        // Any exception from endpoint() is handled as if there were no endpoint.
        val ep = try { endpoint() } catch (e: Exception) { null }
        if (ep == null) return enqueueAndFallback(payload, clientTxId, action, orderId, fallback)   // no endpoint → queue and answer locally
        try {
            // Parsing runs inside the try, so an IllegalArgumentException thrown by parse also
            // propagates, and any other parse failure queues the write.
            return parse(HostActionClient.post(ep, payload))
        } catch (e: IllegalArgumentException) {
            throw e          // genuine server-side validation error — propagate, don't queue
        } catch (e: Exception) {
            // Other failures clear the endpoint before the same payload and clientTxId are queued.
            clearEndpoint()
            return enqueueAndFallback(payload, clientTxId, action, orderId, fallback)
        }
    }

    private suspend fun <T> enqueueAndFallback(payload: JSONObject, clientTxId: String, action: String, orderId: String?, fallback: suspend () -> T): T {
        // The store is opened for each enqueue and closed in finally; if enqueue throws, neither
        // the sync notification nor the fallback runs.
        val store = com.example.restaurantpos.data.OfflineOutboxStore(context)
        try {
            store.enqueue(clientTxId, action, orderId.orEmpty(), payload.toString(), outboxCreatedAt(action, payload))
        } finally { store.close() }
        // Notify the outbox sync that a write was queued.
        OfflineOutboxSync.onEnqueued(context)
        return fallback()
    }

    /**
     * The local createdAt for a queued write, pulled from the payload so the outbox row and the
     * optimistic local delta stay in lockstep.
     * `commitOrderEdit`/`commitOrder` carry it as `order.createdAt`; a `splitTicket` uses the
     * first check's `checks[0].order.createdAt`. Any other action — and any payload missing
     * the field — falls back to the current time.
     */
    private fun outboxCreatedAt(action: String, params: JSONObject): Long = when (action) {
        "commitOrderEdit", "commitOrder" ->
            params.optJSONObject("order")?.optLong("createdAt") ?: 0L
        "splitTicket" ->
            params.optJSONArray("checks")?.optJSONObject(0)?.optJSONObject("order")?.optLong("createdAt") ?: 0L
        else -> 0L
    }.takeIf { it > 0L } ?: System.currentTimeMillis()

    /**
     * A bare number or an object with "rows" is accepted: 3 gives 3, {"rows":2} gives 2, and null
     * or a string gives 0.
     */
    private fun parseRows(v: Any?): Int = when (v) { is Number -> v.toInt(); is JSONObject -> v.optInt("rows", 0); else -> 0 }

    private suspend fun mirrorMenu(items: List<MenuItem>) {
        // Any Throwable stops the loop silently, so upserts that already ran stay applied.
        try {
            // menuMirrorPlan compares the current base menu with items to produce the upserts and
            // the ids to delete.
            val (toUpsert, toDelete) = menuMirrorPlan(super.getMenu(), items)
            for (m in toUpsert) super.upsertMenuItem(m)   // upserts run before the deletes
            for (id in toDelete) super.deleteMenuItem(id)
        } catch (e: Throwable) { /* mirroring is best-effort */ }
    }

    /*
     * Pushes local categories, modifier groups and modifier options to the server through the
     * inherited PosRepository calls. Each mirror reads the server's copy first, writes only what
     * differs and swallows any failure.
     */

    /** Mirror the whole category working set to the server:
     *  ensure + explicit order + delete the extras the server has that we don't.
     *  Best-effort — a failed call just leaves the server stale. */
    private suspend fun mirrorCategories(names: List<String>) {
        runCatching {
            val remote = super.getCategories()
            // List equality is order-sensitive, so the same names in a new order still fall
            // through to the reorder below.
            if (remote == names) return@runCatching
            super.ensureCategories(names)
            super.setCategoryOrder(names)
            // Delete extras the server still has but the working set dropped.
            super.getCategories().filter { it !in names.toSet() }.forEach { super.deleteCategory(it, null) }
        }
    }

    // Modifier writes mirror only the rows that differ from the server's copy.
    // Best-effort, like the category mirror: any failure is swallowed.
    private suspend fun mirrorModifierGroups(groups: List<ModifierGroup>) {
        runCatching {
            val server = super.getModifierGroups().associateBy { it.id }
            // An id the server lacks looks up null, which never equals a group, so new groups are
            // upserted too; server groups absent locally are left untouched.
            groups.filter { server[it.id] != it }.forEach { super.upsertModifierGroup(it) }
        }
    }

    /**
     * Same diff as the group mirror, but limited to the options the server returns for groupId.
     */
    private suspend fun mirrorModifierOptions(groupId: String, options: List<ModifierOption>) {
        runCatching {
            val server = super.getModifierOptions(groupId).associateBy { it.id }
            options.filter { server[it.id] != it }.forEach { super.upsertModifierOption(it) }
        }
    }


    /*
     * Mirrors a host's tables and sections into the storage inherited from PosRepository. A pure
     * companion function computes the table plan, and the mirror methods then apply it through the
     * superclass add, edit and remove calls. Each mirror step catches any exception, so a failure
     * partway through leaves the earlier writes in place.
     */

    /** Bring the stored tables into line with [host]'s. Best-effort; failures are swallowed. */
    private suspend fun mirrorTables(host: List<RestaurantTable>) {
        runCatching {
            // Calls go through super, so they reach the base storage methods directly.
            val local = super.getTables()
            val (add, edit, removeNames) = tableMirrorPlan(local, host)
            // A name can never be in both the add and edit lists, since edits need an existing
            // name.
            for (t in add) super.addTable(t.name, t.seats, t.section)
            // update seats and section of tables that already exist
            for (t in edit) super.editTable(t.name, t.name, t.seats, t.section)
            for (name in removeNames) super.removeTable(name)
        }
    }

    /** Bring the stored sections into line with [sections]. Best-effort; failures are swallowed. */
    private suspend fun mirrorSections(sections: List<String>) {
        runCatching {
            val current = super.getSections()
            // Lists with the same sections in a different order still reach the loops, which then
            // add and delete nothing.
            if (current == sections) return@runCatching
            for (s in sections.filter { it !in current }) super.addSection(s)
            for (s in current.minus(sections.toSet())) super.deleteSection(s)
        }
    }


    /**
     * Each override passes callOrFallback an action name, a JSON argument, a parser for the host reply
     * and a fallback that runs the inherited local query.
     */


    // Writes the users read from the host into the local store. Errors are swallowed.
    private suspend fun mirrorUsers(list: List<User>) {
        runCatching {
            // Users with a blank pinHash are dropped; if none remain, nothing is written or
            // deleted, so an empty host list never wipes local users.
            val realUsers = list.filter { it.pinHash.isNotBlank() }
            if (realUsers.isEmpty()) return
            // The super calls reach the inherited local store, not this class's overrides.
            val existingUsers = super.getUsers().associateBy { it.username }
            realUsers.forEach { user ->
                // Unchanged, skip.
                val existing = existingUsers[user.username]
                // Example: the same pinHash, role and displayName means no write, while a changed
                // role alone triggers an upsert.
                if (existing != null &&
                    existing.pinHash == user.pinHash &&
                    existing.role == user.role &&
                    existing.displayName == user.displayName) return@forEach
                super.upsertUserWithHash(user.username, user.pinHash, user.role, user.displayName)
            }
            // Delete local users that no longer exist on the host.
            val remoteUsernames = realUsers.map { it.username }.toSet()
            // Usernames are compared exactly, so a renamed user is upserted under the new name and
            // deleted under the old one.
            existingUsers.keys.filter { it !in remoteUsernames }.forEach { super.deleteUser(it) }
        }
    }

    /**
     * Both Kotlin null and JSONObject.NULL count as absent, so findItemByBarcode returns null for
     * either.
     */
    private fun isNullNode(v: Any?) = v == null || v == org.json.JSONObject.NULL
    /**
     * A node of the wrong type becomes an empty container instead of throwing a cast error.
     */
    private fun asObj(v: Any?) = v as? JSONObject ?: JSONObject()
    private fun asArr(v: Any?) = v as? JSONArray ?: JSONArray()

    /**
     * The resulting menu, from the host or the fallback, goes to mirrorMenu before it is returned.
     */
    override suspend fun getMenu() = callOrFallback("getMenu", JSONObject(), parse = { HostActionProtocol.menuItemsFromJson(asArr(it)) }, fallback = { super.getMenu() })
        .also { mirrorMenu(it) }
    override suspend fun getMenuByCategory(category: String) = callOrFallback("getMenuByCategory", JSONObject().put("category", category), { HostActionProtocol.menuItemsFromJson(asArr(it)) }, { super.getMenuByCategory(category) })
    override suspend fun findItemByBarcode(code: String) = callOrFallback("findItemByBarcode", JSONObject().put("code", code), { if (isNullNode(it)) null else HostActionProtocol.menuItemFromJson(asObj(it)) }, { super.findItemByBarcode(code) })

    /*
     * Extends the local PosRepository so that each catalog and coupon lookup is sent to the host as a
     * named action with a JSON argument object, and the reply is decoded through HostActionProtocol.
     * The superclass result is used whenever callOrFallback takes its fallback lambda. Catalog results
     * go to a mirror method before they are returned, so the local copy matches whichever source
     * answered.
     */

    // Catalog: ask the host, falling back to the inherited local data, then mirror the result locally.
    override suspend fun getCategories(): List<String> {
        val cats = callOrFallback(
            "getCategories",
            JSONObject(),
            { HostActionProtocol.stringsFromJson(asArr(it)) },
        ) { super.getCategories() }
        // Mirroring runs on both paths, so even fallback data is passed back to mirrorCategories.
        mirrorCategories(cats)
        return cats
    }
    override suspend fun getModifierGroups(): List<ModifierGroup> {
        val groups = callOrFallback(
            "getModifierGroups",
            JSONObject(),
            { HostActionProtocol.groupsFromJson(asArr(it)) },
        ) { super.getModifierGroups() }
        mirrorModifierGroups(groups)
        return groups
    }
    override suspend fun getModifierOptions(groupId: String): List<ModifierOption> {
        val opts = callOrFallback(
            "getModifierOptions",
            JSONObject().put("groupId", groupId),
            { HostActionProtocol.optionsFromJson(asArr(it)) },
        ) { super.getModifierOptions(groupId) }
        // The decoded options are mirrored under the groupId that was requested.
        mirrorModifierOptions(groupId, opts)
        return opts
    }
    override suspend fun getModifierGroupsForItem(itemId: String): List<ModifierGroup> {
        val groups = callOrFallback(
            "getModifierGroupsForItem",
            JSONObject().put("itemId", itemId),
            { HostActionProtocol.groupsFromJson(asArr(it)) },
        ) { super.getModifierGroupsForItem(itemId) }
        // Item-scoped groups use the same mirror as the full group list.
        mirrorModifierGroups(groups)
        return groups
    }
    // A null node from the host means no coupon matches the code.
    override suspend fun findCoupon(code: String): Coupon? =
        callOrFallback(
            "findCoupon",
            JSONObject().put("code", code),
            { if (isNullNode(it)) null else HostActionProtocol.couponFromJson(asObj(it)) },
        ) { super.findCoupon(code) }


    /*
     * Sends order writes and queries to a host as named actions with JSON parameters, each paired with
     * the inherited PosRepository behavior. Write methods serialize their arguments through
     * HostActionProtocol and give callOrEnqueue the action name, the parameters, an order id, a reply
     * parser and a block that runs the base method with the same arguments. Read methods give
     * callOrFallback a parser that turns the reply into domain objects and a block that calls the base
     * query.
     */
    /**
     * Only the three writes and four reads below are overridden, so every other PosRepository member
     * keeps its base behavior.
     */

    override suspend fun commitOrder(
        order: Order,
        items: List<OrderItem>,
        payments: List<Payment>,
        stockMultiplier: Int,
        tableUpdate: Pair<String, String>?,
        customer: Customer?
    ) {
        // An absent tableUpdate or customer is written as JSONObject.NULL, because org.json
        // removes the key when put gets a Kotlin null, so the host always receives every field.
        val params = JSONObject().apply {
            put("order", HostActionProtocol.orderToJson(order))
            put("items", HostActionProtocol.orderItemsToJson(items))
            put("payments", HostActionProtocol.paymentsToJson(payments))
            put("stockMultiplier", stockMultiplier)
            put("tableUpdate", HostActionProtocol.pairToJson(tableUpdate) ?: JSONObject.NULL)
            put("customer", customer?.let { HostActionProtocol.customerToJson(it) } ?: JSONObject.NULL)
        }
        // The parser returns Unit because this method returns nothing from the reply; order.id is
        // the id passed along with the action.
        callOrEnqueue("commitOrder", params, order.id, { Unit }) {
            super.commitOrder(order, items, payments, stockMultiplier, tableUpdate, customer)
        }
    }

    override suspend fun commitOrderEdit(
        order: Order,
        items: List<OrderItem>,
        payments: List<Payment>,
        stockDeltas: List<Pair<String, Int>>,
        tableUpdate: Pair<String, String>?,
        customer: Customer?
    ) {
        val params = JSONObject().apply {
            put("order", HostActionProtocol.orderToJson(order))
            put("items", HostActionProtocol.orderItemsToJson(items))
            put("payments", HostActionProtocol.paymentsToJson(payments))
            // Unlike commitOrder, an edit sends one stock delta per pair instead of a single
            // multiplier.
            put("stockDeltas", HostActionProtocol.stockDeltasToJson(stockDeltas))
            put("tableUpdate", HostActionProtocol.pairToJson(tableUpdate) ?: JSONObject.NULL)
            put("customer", customer?.let { HostActionProtocol.customerToJson(it) } ?: JSONObject.NULL)
        }
        callOrEnqueue("commitOrderEdit", params, order.id, { Unit }) {
            super.commitOrderEdit(order, items, payments, stockDeltas, tableUpdate, customer)
        }
    }

    override suspend fun splitTicket(
        checks: List<SplitCheck>,
        originalId: String?,
        decrementStock: Boolean,
        occupyTable: String?
    ) {
        val params = JSONObject().apply {
            put("checks", HostActionProtocol.splitChecksToJson(checks))
            put("originalId", originalId ?: JSONObject.NULL)
            put("decrementStock", decrementStock)
            put("occupyTable", occupyTable ?: JSONObject.NULL)
        }
        // Uses originalId when given, otherwise the first check's order id, otherwise an empty
        // string when checks is empty; for example, a null originalId with checks [A, B] yields
        // A's order id.
        val orderId = originalId ?: checks.firstOrNull()?.order?.id.orEmpty()
        callOrEnqueue("splitTicket", params, orderId, { Unit }) {
            super.splitTicket(checks, originalId, decrementStock, occupyTable)
        }
    }

    // --- Lectura: se consulta al host, con la implementación base como respaldo.
    override suspend fun getPayments(orderId: String): List<Payment> {
        return callOrFallback(
            "getPayments",
            JSONObject().put("orderId", orderId),
            { HostActionProtocol.paymentsFromJson(asArr(it)) }
        ) { super.getPayments(orderId) }
    }

    override suspend fun getOrder(id: String): Order? {
        // The parser maps a JSON null reply to a null Order and parses only non-null replies as an
        // order object.
        return callOrFallback(
            "getOrder",
            JSONObject().put("id", id),
            { if (isNullNode(it)) null else HostActionProtocol.orderFromJson(asObj(it)) }
        ) { super.getOrder(id) }
    }

    override suspend fun getItemsForOrder(orderId: String): List<OrderItem> {
        return callOrFallback(
            "getItemsForOrder",
            JSONObject().put("orderId", orderId),
            { HostActionProtocol.orderItemsFromJson(asArr(it)) }
        ) { super.getItemsForOrder(orderId) }
    }

    override suspend fun getTransactionHistory(startMillis: Long?, limit: Int): List<Order> {
        // A null startMillis is sent as JSON null so the key is kept, while limit is passed
        // through unchanged.
        val params = JSONObject().apply {
            put("startMillis", startMillis ?: JSONObject.NULL)
            put("limit", limit)
        }
        return callOrFallback(
            "getTransactionHistory",
            params,
            { HostActionProtocol.ordersFromJson(asArr(it)) }
        ) { super.getTransactionHistory(startMillis, limit) }
    }


    /*
     * Maps repository operations onto named host actions. Each override builds a JSONObject of
     * arguments and passes it to callOrFallback for reads or to callOrEnqueue for changes, together
     * with a reply parser and a lambda that runs the inherited PosRepository implementation. Both
     * paths must yield the same type.
     */
    /**
     * Subclassing PosRepository lets this class be used wherever the base repository is, while super
     * calls keep the inherited behavior reachable.
     */

    /**
     * The reply is parsed by getItemsForOrdersParse rather than by a HostActionProtocol helper,
     * unlike payments below.
     */
    override suspend fun getItemsForOrders(orderIds: List<String>): Map<String, List<com.example.restaurantpos.data.OrderItem>> {
        return callOrFallback(
            action = "getItemsForOrders",
            params = JSONObject().put("orderIds", HostActionProtocol.stringsToJson(orderIds)),
            parse = { getItemsForOrdersParse(it) },
            fallback = { super.getItemsForOrders(orderIds) },
        )
    }

    override suspend fun getPaymentsForOrders(orderIds: List<String>): Map<String, List<com.example.restaurantpos.data.Payment>> {
        return callOrFallback(
            action = "getPaymentsForOrders",
            params = JSONObject().put("orderIds", HostActionProtocol.stringsToJson(orderIds)),
            parse = { HostActionProtocol.paymentsByOrderFromJson(asArr(it)) },
            fallback = { super.getPaymentsForOrders(orderIds) },
        )
    }

    /**
     * Sends an empty JSONObject because the action takes no arguments.
     */
    override suspend fun getOpenTickets(): List<com.example.restaurantpos.data.Order> =
        callOrFallback(
            action = "getOpenTickets",
            params = JSONObject(),
            parse = { HostActionProtocol.ordersFromJson(asArr(it)) },
            fallback = { super.getOpenTickets() },
        )

    override suspend fun transferTicket(orderId: String, newTable: String) {
        // The empty parse lambda discards any reply, since this method returns Unit.
        callOrEnqueue("transferTicket", JSONObject().put("orderId", orderId).put("newTable", newTable), orderId, { }) {
            super.transferTicket(orderId, newTable)
        }
    }

    override suspend fun mergeTickets(sourceIds: List<String>, targetOrderId: String) {
        // The key passed is targetOrderId, not the sources: merging ["A","B"] into "C" sends
        // {"sourceIds":[...],"targetOrderId":"C"} with "C" as the third argument.
        callOrEnqueue("mergeTickets", JSONObject().put("sourceIds", HostActionProtocol.stringsToJson(sourceIds)).put("targetOrderId", targetOrderId), targetOrderId, { }) {
            super.mergeTickets(sourceIds, targetOrderId)
        }
    }

    override suspend fun deleteOpenTicket(orderId: String) {
        callOrEnqueue("deleteOpenTicket", JSONObject().put("orderId", orderId), orderId, { }) {
            super.deleteOpenTicket(orderId)
        }
    }

    // Falls back to 1 when the host does not return a number.
    override suspend fun nextOrderSeq(tabletNo: String): Int =
        callOrFallback(
            action = "nextOrderSeq",
            params = JSONObject().put("tabletNo", tabletNo),
            parse = { (it as? Number)?.toInt() ?: 1 },
            fallback = { super.nextOrderSeq(tabletNo) },
        )

    /**
     * Unlike the ticket changes, parseRows turns the reply into the returned Int.
     */
    override suspend fun deletePaidOrder(orderId: String): Int =
        callOrEnqueue("deletePaidOrder", JSONObject().put("orderId", orderId), orderId, { parseRows(it) }) {
            super.deletePaidOrder(orderId)
        }

    override suspend fun refundOrderWithStock(orderId: String, refundedBy: String, reason: String): Int =
        callOrEnqueue(
            "refundOrderWithStock",
            JSONObject().put("orderId", orderId).put("refundedBy", refundedBy).put("reason", reason),
            orderId,
            { refundOrderWithStockParse(it) },
        ) { super.refundOrderWithStock(orderId, refundedBy, reason) }


    /*
     * Routes point-of-sale repository calls to a remote host. Each override puts its arguments into a
     * JSONObject under an action name and hands it to a helper with two lambdas: one converts the
     * reply and one runs the inherited local version.
     */

    /**
     * The table list that results, from either lambda, is passed to mirrorTables before it is
     * returned.
     */
    override suspend fun getTables(): List<RestaurantTable> = callOrFallback(
        "getTables",
        JSONObject(),
        { HostActionProtocol.tablesFromJson(asArr(it)) },
        { super.getTables() }
    ).also { mirrorTables(it) }

    /**
     * Unlike the other overrides, this one goes through callOrEnqueue and passes orderId as an
     * extra argument; parseRows turns the reply into the returned Int.
     */
    override suspend fun voidOrderWithStock(orderId: String, voidedBy: String, paid: Boolean, reason: String): Int = callOrEnqueue(
        "voidOrderWithStock",
        JSONObject().put("orderId", orderId).put("voidedBy", voidedBy).put("paid", paid).put("reason", reason),
        orderId,
        { parseRows(it) },
        { super.voidOrderWithStock(orderId, voidedBy, paid, reason) }
    )
    override suspend fun getKitchenTickets(): List<KitchenTicket> = callOrFallback(
        "getKitchenTickets", JSONObject(), { HostActionProtocol.kitchenTicketsFromJson(asArr(it)) }, { super.getKitchenTickets() }
    )
    /**
     * A reply that is not a Number, including null, becomes 0 instead of throwing; a reply of 1.0
     * becomes 1.
     */
    override suspend fun setKitchenLineDone(lineId: Long, done: Boolean): Int = callOrFallback(
        "setKitchenLineDone", JSONObject().put("lineId", lineId).put("done", done),
        { (it as? Number)?.toInt() ?: 0 }, { super.setKitchenLineDone(lineId, done) }
    )
    override suspend fun setTicketAllLinesDone(orderId: String, done: Boolean): Int = callOrFallback(
        "setTicketAllLinesDone", JSONObject().put("orderId", orderId).put("done", done),
        { (it as? Number)?.toInt() ?: 0 }, { super.setTicketAllLinesDone(orderId, done) }
    )
    /**
     * The reply lambda ignores the reply because these fire actions return Unit.
     */
    override suspend fun fireKitchenLine(lineId: Long) { callOrFallback("fireKitchenLine", JSONObject().put("lineId", lineId), { }, { super.fireKitchenLine(lineId) }) }
    override suspend fun fireAllKitchenLines(orderId: String) { callOrFallback("fireAllKitchenLines", JSONObject().put("orderId", orderId), { }, { super.fireAllKitchenLines(orderId) }) }
    override suspend fun fireCourse(orderId: String, course: Int) { callOrFallback("fireCourse", JSONObject().put("orderId", orderId).put("course", course), { }, { super.fireCourse(orderId, course) }) }

    /*
     * Sends each repository call to the host as a named action with a JSON object of parameters, and
     * otherwise runs the inherited PosRepository method. Every override hands callOrFallback the
     * action name, its parameters, a lambda that turns the host's reply into the return type, and a
     * fallback lambda calling super. Sections and users are also passed to mirror methods after either
     * path returns.
     */
    // Each call is first sent to the host; when the host cannot answer, the local
    // implementation inherited from PosRepository is used instead.
    // ---- sections ----

    override suspend fun getSections(): List<String> {
        // Empty parameters are sent because the action needs no input, and the reply is read as an
        // array of strings.
        val sections = callOrFallback("getSections", JSONObject(),
            { HostActionProtocol.stringsFromJson(asArr(it)) },
            fallback = { super.getSections() }
        )
        // The list is mirrored whether it came from the host or from super.getSections(), so the
        // mirror gets the same data the caller does.
        mirrorSections(sections)
        return sections
    }

    // ---- table status ----

    override suspend fun setTableStatus(name: String, status: String): Int =
        callOrFallback("setTableStatus", JSONObject().put("name", name).put("status", status),
            { (it as? Number)?.toInt() ?: 0 },
            fallback = { super.setTableStatus(name, status) }
        )

    // ---- customers (loyalty) ----

    override suspend fun saveCustomer(customer: Customer) {
        // The parser returns Unit, so the host's reply content is ignored and only whether the
        // call went through or fell back matters.
        callOrFallback("saveCustomer", JSONObject().put("customer", HostActionProtocol.customerToJson(customer)),
            { Unit },
            fallback = { super.saveCustomer(customer) }
        )
    }

    override suspend fun getCustomers(limit: Int): List<Customer> = callOrFallback("getCustomers",
        JSONObject().put("limit", limit),
        { HostActionProtocol.customersFromJson(asArr(it)) },
        fallback = { super.getCustomers(limit) }
    )

    /**
     * A null node in the reply means no customer for that phone and becomes Kotlin null, matching
     * the nullable return type. Any other reply is parsed as a customer object.
     */
    override suspend fun getCustomer(phoneRaw: String): Customer? = callOrFallback("getCustomer",
        JSONObject().put("phone", phoneRaw),
        { if (isNullNode(it)) null else HostActionProtocol.customerFromJson(asObj(it)) },
        fallback = { super.getCustomer(phoneRaw) }
    )

    // The host returns the updated customer.
    override suspend fun applyCustomerLoyalty(phoneRaw: String, pointsEarned: Int, pointsRedeemed: Int, spentCents: Long, name: String, address: String): Customer = callOrFallback(
        "applyCustomerLoyalty",
        JSONObject()
            .put("phone", phoneRaw)
            .put("pointsEarned", pointsEarned)
            .put("pointsRedeemed", pointsRedeemed)
            .put("spentCents", spentCents)
            .put("name", name)
            .put("address", address),
        { HostActionProtocol.customerFromJson(asObj(it)) },
        fallback = { super.applyCustomerLoyalty(phoneRaw, pointsEarned, pointsRedeemed, spentCents, name, address) }
    )

    // ---- users / login ----

    override suspend fun getUsers(): List<User> {
        val users = callOrFallback("getUsers", JSONObject(),
            { HostActionProtocol.usersFromJson(asArr(it)) },
            fallback = { super.getUsers() }
        )
        // As with sections, mirrorUsers runs on the host result or the fallback result before the
        // list is returned.
        mirrorUsers(users)
        return users
    }


    /*
     * Implements the POS repository by sending each operation to a remote host as a named action with
     * JSON parameters through callOrFallback, passing the inherited local implementation as the
     * trailing lambda. Each override pairs an action name, a parameter object and a parse function
     * that turns the host's JSON result into the method's return type. A PIN login that yields a user
     * with a stored hash also seeds the local store with that user and the full user list.
     */

    override suspend fun hasUsers(): Boolean = callOrFallback(
        action = "hasUsers",
        params = JSONObject(),
        parse = ::hasUsersParse
    ) { super.hasUsers() }

    override suspend fun loginByPin(pin: String): User? {
        val user = callOrFallback(
            action = "loginByPin",
            params = JSONObject().put("pin", pin),
            parse = ::loginByPinParse
        ) { super.loginByPin(pin) }

        // Seeding needs a non-blank pinHash because upsertUserWithHash stores the hash itself.
        // runCatching swallows any failure while seeding, so the login result is still returned.
        if (user != null && !user.pinHash.isNullOrBlank()) {
            // Seed the local store with this user and the full user list.
            runCatching {
                super.upsertUserWithHash(user.username, user.pinHash, user.role, user.displayName)
                // The user list is fetched through callOrFallback as well, so it may come from
                // super.getUsers() before being handed to mirrorUsers.
                val all = callOrFallback(
                    action = "getUsers",
                    params = JSONObject(),
                    parse = ::loginByPinAllParse
                ) { super.getUsers() }
                mirrorUsers(all)
            }
        }
        return user
    }

    override suspend fun getUser(username: String): User? = callOrFallback(
        action = "getUser",
        params = JSONObject().put("username", username),
        parse = ::getUserParse
    ) { super.getUser(username) }

    override suspend fun authenticateSupervisor(pin: String): Boolean = callOrFallback(
        action = "authenticateSupervisor",
        params = JSONObject().put("pin", pin),
        parse = ::authenticateSupervisorParse
    ) { super.authenticateSupervisor(pin) }

    override suspend fun setOnlineOrderStatus(
        no: String,
        status: String,
        error: String?,
        cashCollected: Double?,
        synced: Boolean?
    ) {
        callOrFallback(
            action = "setOnlineOrderStatus",
            params = JSONObject().apply {
                put("no", no)
                put("status", status)
                // With org.json, putting a null value removes the key, so a null error leaves
                // "error" out of the request entirely.
                put("error", error)
                // Nulls here become JSONObject.NULL, so the keys are still sent with an explicit
                // JSON null.
                put("cashCollected", cashCollected ?: JSONObject.NULL)
                put("synced", synced ?: JSONObject.NULL)
            },
            parse = ::setOnlineOrderStatusParse
        ) {
            super.setOnlineOrderStatus(no, status, error, cashCollected, synced)
        }
    }

    override suspend fun bumpOnlineTries(no: String) {
        callOrFallback(
            action = "bumpOnlineTries",
            params = JSONObject().put("no", no),
            parse = ::bumpOnlineTriesParse
        ) { super.bumpOnlineTries(no) }
    }

    private fun loginByPinParse(o: Any?): User? {
        // A JSON null result means no matching user. Any other result is read as an object.
        if (isNullNode(o)) return null
        return HostActionProtocol.userFromJson(asObj(o))
    }

    private fun loginByPinAllParse(o: Any?): List<User> {
        return HostActionProtocol.usersFromJson(asArr(o))
    }

    private fun getUserParse(o: Any?): User? {
        if (isNullNode(o)) return null
        return HostActionProtocol.userFromJson(asObj(o))
    }

    private fun authenticateSupervisorParse(o: Any?): Boolean {
        // Any result that is not a Boolean counts as a failed supervisor check.
        return (o as? Boolean) ?: false
    }

    /**
     * The host's reply is ignored, and only completing the call matters.
     */
    private fun setOnlineOrderStatusParse(o: Any?): Unit {
        return Unit
    }

    private fun bumpOnlineTriesParse(o: Any?): Unit {
        return Unit
    }

    private fun hasUsersParse(o: Any?): Boolean = (o as? Boolean) ?: false
    private fun getItemsForOrdersParse(o: Any?) = HostActionProtocol.itemsByOrderFromJson(asArr(o))
    private fun refundOrderWithStockParse(o: Any?): Int = parseRows(o)
    private fun onlineStatsParse(repo: RemotePosRepository, o: Any?) = HostActionProtocol.onlineStatsFromJson(repo.asObj(o))

/**
 * Follows the same null-then-object pattern as the user parsers, yielding an OnlineRow.
 */
private fun getOnlineOrderParse(o: Any?): PosRepository.OnlineRow? {
    if (isNullNode(o)) return null
    return HostActionProtocol.onlineRowFromJson(asObj(o))
}

    // Overrides that forward PosRepository queries and writes to the host as JSON actions,
    // falling back to the local implementation when the host call does not succeed.
    /**
     * The order number goes under the "no" key. A JSON null reply becomes a Kotlin null before any
     * object parsing, so a missing order reads the same as a local miss.
     */
    override suspend fun getOnlineOrder(no: String): PosRepository.OnlineRow? = callOrFallback(
        "getOnlineOrder", JSONObject().put("no", no),
        parse = { if (isNullNode(it)) null else HostActionProtocol.onlineRowFromJson(asObj(it)) },
        fallback = { super.getOnlineOrder(no) },
    )
    /**
     * The limit is passed to the host unchanged, and the reply is read as an array of online rows.
     */
    override suspend fun recentOnlineOrders(limit: Int): List<PosRepository.OnlineRow> = callOrFallback(
        "recentOnlineOrders", JSONObject().put("limit", limit),
        parse = { HostActionProtocol.onlineRowsFromJson(asArr(it)) },
        fallback = { super.recentOnlineOrders(limit) },
    )
    /**
     * The host reply carries nothing this method needs, so parsing just yields Unit. The order is
     * serialized through HostActionProtocol under the "order" key.
     */
    override suspend fun recordOnlineSale(o: OnlineOrderClient.Order) = callOrFallback(
        "recordOnlineSale", JSONObject().put("order", HostActionProtocol.onlineOrderToJson(o)),
        parse = { Unit },
        fallback = { super.recordOnlineSale(o) },
    )
    /**
     * This handles nulls the same way as getOnlineOrder: a JSON null reply means no menu item
     * matched the name.
     */
    override suspend fun findMenuItemByName(name: String): MenuItem? = callOrFallback(
        "findMenuItemByName", JSONObject().put("name", name),
        parse = { if (isNullNode(it)) null else HostActionProtocol.menuItemFromJson(asObj(it)) },
        fallback = { super.findMenuItemByName(name) },
    )
    /**
     * Both bounds are sent under startMillis and endMillis, and the reply is read as an array of
     * orders.
     */
    override suspend fun getOrdersBetween(startMillis: Long, endMillis: Long): List<Order> = callOrFallback(
        "getOrdersBetween", JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
        parse = { HostActionProtocol.ordersFromJson(asArr(it)) },
        fallback = { super.getOrdersBetween(startMillis, endMillis) },
    )
    /**
     * This sends the same startMillis/endMillis payload as getOrdersBetween, but the reply array
     * holds line items rather than orders.
     */
    override suspend fun getAllItemsBetween(startMillis: Long, endMillis: Long): List<OrderItem> = callOrFallback(
        "getAllItemsBetween", JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
        parse = { HostActionProtocol.orderItemsFromJson(asArr(it)) },
        fallback = { super.getAllItemsBetween(startMillis, endMillis) },
    )

    /**
     * Any non-numeric reply, including JSON null, yields null. A numeric reply goes through
     * toLong, so a fractional 12.9 would become 12.
     */
    override suspend fun maxOrderCreatedAt(): Long? = callOrFallback(
        "maxOrderCreatedAt", JSONObject(),
        parse = { (it as? Number)?.toLong() },
        fallback = { super.maxOrderCreatedAt() },
    )

    /**
     * A non-numeric reply counts as 0 items sold rather than null, which keeps the Int return
     * non-nullable.
     */
    override suspend fun totalItemsSoldBetween(startMillis: Long, endMillis: Long): Int = callOrFallback(
        "totalItemsSoldBetween", JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
        parse = { (it as? Number)?.toInt() ?: 0 },
        fallback = { super.totalItemsSoldBetween(startMillis, endMillis) },
    )

    /**
     * The reply is always passed to asObj and parsed as stats. Unlike the single-row lookups,
     * there is no null-node branch here.
     */
    override suspend fun onlineStats(): PosRepository.OnlineStats? = callOrFallback(
        "onlineStats", JSONObject(),
        parse = { HostActionProtocol.onlineStatsFromJson(asObj(it)) },
        fallback = { super.onlineStats() },
    )

    /*
     * Routes point-of-sale reads and writes for stats, payment-method totals, best sellers, coupons,
     * customers and menu items to a host by action name, sending a JSON argument object and converting
     * the reply into the repository's own types. Each method builds its own argument object, so its
     * key names must match what the host reads. List replies go through the HostActionProtocol
     * parsers, and write replies are turned into numbers.
     */
    // Each override asks the host through callOrFallback and, when that call cannot be made,
    // falls back to the PosRepository implementation.

    /**
     * Both this repository and the reply are handed to onlineStatsParse, which must produce the
     * OnlineStats value.
     */
    override suspend fun onlineStats(fromMillis: Long, toMillis: Long): PosRepository.OnlineStats =
        callOrFallback(
            "onlineStats",
            JSONObject().put("fromMillis", fromMillis).put("toMillis", toMillis),
            { onlineStatsParse(this, it) }
        ) { super.onlineStats(fromMillis, toMillis) }

    override suspend fun getMethodTotals(startMillis: Long, endMillis: Long): List<MethodTotal> =
        callOrFallback(
            "getMethodTotals",
            JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
            { HostActionProtocol.methodTotalsFromJson(asArr(it)) }
        ) { super.getMethodTotals(startMillis, endMillis) }

    /**
     * limit is sent as a plain integer key next to the time range, and the super call gets the
     * same three arguments.
     */
    override suspend fun getBestSellers(startMillis: Long, endMillis: Long, limit: Int): List<BestSeller> =
        callOrFallback(
            "getBestSellers",
            JSONObject().put("startMillis", startMillis).put("endMillis", endMillis).put("limit", limit),
            { HostActionProtocol.bestSellersFromJson(asArr(it)) }
        ) { super.getBestSellers(startMillis, endMillis, limit) }

    /**
     * No arguments are needed, so an empty JSON object is sent.
     */
    override suspend fun getCoupons(): List<Coupon> =
        callOrFallback(
            "getCoupons",
            JSONObject(),
            { HostActionProtocol.couponsFromJson(asArr(it)) }
        ) { super.getCoupons() }

    /**
     * A reply that is not a Number, such as the string "7", becomes 0L rather than failing;
     * deleteCoupon and deleteCustomer follow the same rule with Int.
     */
    override suspend fun upsertCoupon(coupon: Coupon): Long =
        callOrFallback(
            "upsertCoupon",
            JSONObject().put("coupon", HostActionProtocol.couponToJson(coupon)),
            { (it as? Number)?.toLong() ?: 0L }
        ) { super.upsertCoupon(coupon) }

    override suspend fun deleteCoupon(code: String): Int =
        callOrFallback(
            "deleteCoupon",
            JSONObject().put("code", code),
            { (it as? Number)?.toInt() ?: 0 }
        ) { super.deleteCoupon(code) }

    override suspend fun updateCustomerPoints(phoneRaw: String, points: Int) {
        // The reply parser returns Unit and discards whatever the host sends back; phoneRaw goes
        // under the key "phone" unchanged.
        callOrFallback(
            "updateCustomerPoints",
            JSONObject().put("phone", phoneRaw).put("points", points),
            { },
            { super.updateCustomerPoints(phoneRaw, points) }
        )
    }

    override suspend fun deleteCustomer(phone: String): Int =
        callOrFallback(
            "deleteCustomer",
            JSONObject().put("phone", phone),
            { (it as? Number)?.toInt() ?: 0 }
        ) { super.deleteCustomer(phone) }

    override suspend fun upsertMenuItem(item: MenuItem): Long =
        callOrFallback(
            "upsertMenuItem",
            JSONObject().put("item", HostActionProtocol.menuItemToJson(item)),
            { (it as? Number)?.toLong() ?: 0L }
        ) { super.upsertMenuItem(item) }


    /*
     * Overrides PosRepository's menu, category and section writes. Each method builds a JSON parameter
     * object and an action name, then passes both to callOrFallback with two lambdas: a decoder for
     * the reply value and a call to the inherited method.
     */
    // Menu, category and section calls, each sent as a JSON action with the local
    // implementation as fallback.

    /**
     * The decoder accepts any JSON number, so an Int or Long reply both become Int. A missing or
     * non-numeric reply yields 0 rather than failing.
     */
    override suspend fun deleteMenuItem(id: String): Int =
        callOrFallback("deleteMenuItem", JSONObject().put("id", id), { ((it as? Number)?.toInt()) ?: 0 }) { super.deleteMenuItem(id) }
    /**
     * Unit-returning actions pass an empty decoder, so the reply value is ignored.
     */
    override suspend fun setMenuItemPublished(id: String, publishOnline: Boolean) =
        callOrFallback("setMenuItemPublished", JSONObject().put("id", id).put("publishOnline", publishOnline), { }) { super.setMenuItemPublished(id, publishOnline) }

    override suspend fun setMenuItemAvailable(id: String, available: Boolean): Int =
        callOrFallback("setMenuItemAvailable", JSONObject().put("id", id).put("available", available), { ((it as? Number)?.toInt()) ?: 0 }) { super.setMenuItemAvailable(id, available) }

    /**
     * Names travel as a JSON array both ways, and the reply array is turned back into strings by
     * the same protocol helpers.
     */
    override suspend fun ensureCategories(names: List<String>): List<String> =
        callOrFallback("ensureCategories", JSONObject().put("names", HostActionProtocol.stringsToJson(names)), { HostActionProtocol.stringsFromJson(asArr(it)) }) { super.ensureCategories(names) }

    override suspend fun addCategory(name: String) =
        callOrFallback("addCategory", JSONObject().put("name", name), { }) { super.addCategory(name) }

    /**
     * A null target is sent as JSONObject.NULL because org.json's put with a null value removes
     * the key instead of storing an explicit null.
     */
    override suspend fun deleteCategory(name: String, moveItemsTo: String?): Boolean =
        callOrFallback("deleteCategory", JSONObject().put("name", name).put("moveItemsTo", moveItemsTo ?: JSONObject.NULL), { (it as? Boolean) ?: false }) { super.deleteCategory(name, moveItemsTo) }

    /**
     * Any non-Boolean reply is read as false.
     */
    override suspend fun renameCategory(old: String, new: String): Boolean =
        callOrFallback("renameCategory", JSONObject().put("old", old).put("new", new), { (it as? Boolean) ?: false }) { super.renameCategory(old, new) }

    override suspend fun setCategoryOrder(ordered: List<String>) =
        callOrFallback("setCategoryOrder", JSONObject().put("ordered", HostActionProtocol.stringsToJson(ordered)), { }) { super.setCategoryOrder(ordered) }

    /**
     * A numeric reply is converted to Long; anything else gives 0L.
     */
    override suspend fun addSection(name: String): Long =
        callOrFallback("addSection", JSONObject().put("name", name), { ((it as? Number)?.toLong()) ?: 0L }) { super.addSection(name) }


    /*
     * Routes section, table and user operations to a remote service, keeping no state of its own. Each
     * override builds a JSON body with one key per argument and tags it with the operation name. It
     * then gives callOrFallback a lambda that turns the raw reply into the method's return type, plus
     * a lambda that runs the parent implementation.
     */
    /*
     * Remote calls for sections, tables and users. Each sends a JSON request through callOrFallback
     * and falls back to the inherited local implementation.
     */
    /**
     * Any reply that is not a Boolean, null included, maps to false.
     */
    override suspend fun deleteSection(name: String) = callOrFallback("deleteSection", JSONObject().put("name", name), { it as? Boolean ?: false }) { super.deleteSection(name) }
    override suspend fun renameSection(old: String, newName: String) = callOrFallback("renameSection", JSONObject().put("old", old).put("new", newName), { it as? Boolean ?: false }) { super.renameSection(old, newName) }
    /**
     * A numeric reply of any Number type widens to Long, so 7 becomes 7L; a non-number becomes 0L.
     */
    override suspend fun addTable(name: String, seats: Int, section: String) = callOrFallback("addTable", JSONObject().put("name", name).put("seats", seats).put("section", section), { (it as? Number)?.toLong() ?: 0L }) { super.addTable(name, seats, section) }
    /**
     * A fractional reply is truncated, so 3.9 becomes 3.
     */
    override suspend fun removeTable(name: String) = callOrFallback("removeTable", JSONObject().put("name", name), { (it as? Number)?.toInt() ?: 0 }) { super.removeTable(name) }
    /**
     * The empty mapper discards the reply and yields Unit.
     */
    override suspend fun editTable(oldName: String, newName: String, seats: Int, section: String) = callOrFallback("editTable", JSONObject().put("oldName", oldName).put("newName", newName).put("seats", seats).put("section", section), { }) { super.editTable(oldName, newName, seats, section) }
    override suspend fun transferTable(fromTable: String, toTable: String) = callOrFallback("transferTable", JSONObject().put("fromTable", fromTable).put("toTable", toTable), { }) { super.transferTable(fromTable, toTable) }
    override suspend fun mergeTables(sourceTable: String, targetTable: String, mergeTicketsIntoSingleOrder: Boolean) = callOrFallback("mergeTables", JSONObject().put("sourceTable", sourceTable).put("targetTable", targetTable).put("mergeTicketsIntoSingleOrder", mergeTicketsIntoSingleOrder), { }) { super.mergeTables(sourceTable, targetTable, mergeTicketsIntoSingleOrder) }
    /**
     * The role is sent as its enum constant name, not its ordinal.
     */
    override suspend fun addUser(username: String, pin: String, role: Role, displayName: String) = callOrFallback("addUser", JSONObject().put("username", username).put("pin", pin).put("role", role.name).put("displayName", displayName), { it as? Boolean ?: false }) { super.addUser(username, pin, role, displayName) }

    /*
     * Sends user and modifier-menu edits to a host as named actions. Each method packs its arguments
     * into a JSON object keyed by parameter name and uses its own name as the action name. A
     * per-method lambda converts the raw reply into the declared return type, and a trailing lambda
     * calls the same method on the parent repository. The class holds no fields of its own.
     */
    // Each override sends its action to the host; the fallback runs the inherited implementation.

    override suspend fun upsertUser(username: String, pin: String, role: Role, displayName: String): Boolean {
        val params = JSONObject()
            .put("username", username)
            .put("pin", pin)
            .put("role", role.name)
            .put("displayName", displayName)
        // Any reply that is not a Boolean, including null, becomes false instead of throwing.
        return callOrFallback("upsertUser", params, { (it as? Boolean) ?: false }) {
            super.upsertUser(username, pin, role, displayName)
        }
    }

    override suspend fun updateUserRole(username: String, role: Role) {
        val params = JSONObject()
            .put("username", username)
            .put("role", role.name)
        // Whatever the host returns is discarded, because the mapper always yields Unit.
        callOrFallback("updateUserRole", params, { Unit }) { super.updateUserRole(username, role) }
    }

    override suspend fun changePin(username: String, newPin: String): Boolean {
        val params = JSONObject()
            .put("username", username)
            .put("newPin", newPin)
        return callOrFallback("changePin", params, { (it as? Boolean) ?: false }) {
            super.changePin(username, newPin)
        }
    }

    override suspend fun deleteUser(username: String): Boolean {
        val params = JSONObject().put("username", username)
        return callOrFallback("deleteUser", params, { (it as? Boolean) ?: false }) {
            super.deleteUser(username)
        }
    }

    override suspend fun upsertModifierGroup(group: ModifierGroup): Long {
        // The group is nested as a JSON object under "group", in the form HostActionProtocol
        // produces.
        val params = JSONObject().put("group", HostActionProtocol.modifierGroupToJson(group))
        // A numeric reply is truncated to Long, so 7.9 becomes 7, and a non-numeric reply becomes
        // 0.
        return callOrFallback("upsertModifierGroup", params, { (it as? Number)?.toLong() ?: 0L }) {
            super.upsertModifierGroup(group)
        }
    }

    override suspend fun deleteModifierGroup(groupId: String): Int {
        val params = JSONObject().put("groupId", groupId)
        // A Long reply outside the Int range wraps when narrowed by toInt, and a non-numeric reply
        // yields 0.
        return callOrFallback("deleteModifierGroup", params, { (it as? Number)?.toInt() ?: 0 }) {
            super.deleteModifierGroup(groupId)
        }
    }

    override suspend fun upsertModifierOption(option: ModifierOption): Long {
        // The option is nested under "option" in the same way groups are nested under "group".
        val params = JSONObject().put("option", HostActionProtocol.modifierOptionToJson(option))
        return callOrFallback("upsertModifierOption", params, { (it as? Number)?.toLong() ?: 0L }) {
            super.upsertModifierOption(option)
        }
    }

    override suspend fun deleteModifierOption(optionId: String): Int {
        val params = JSONObject().put("optionId", optionId)
        return callOrFallback("deleteModifierOption", params, { (it as? Number)?.toInt() ?: 0 }) {
            super.deleteModifierOption(optionId)
        }
    }


    /*
     * Maps each repository operation onto a named host action: every override builds a JSONObject of
     * its arguments and hands it to callOrFallback along with the action name, a parse lambda and a
     * fallback lambda. The parse lambda turns the reply into the return type through
     * HostActionProtocol, and the fallback calls the same PosRepository method on super. The action
     * name always matches the overridden method's name, and the JSON keys match its parameter names.
     * The class keeps no state, so each call is independent.
     */
    /**
     * [PosRepository] that sends each call to the host as a named action and falls back
     * to the base implementation through [callOrFallback].
     */

    /**
     * The host reply is ignored and parse yields Unit, so only whether the call completes matters.
     * The group id list is sent as a JSON array built by stringsToJson.
     */
    override suspend fun setItemModifierGroups(itemId: String, groupIds: List<String>) {
        callOrFallback(
            "setItemModifierGroups",
            JSONObject().put("itemId", itemId).put("groupIds", HostActionProtocol.stringsToJson(groupIds)),
            parse = { Unit },
            fallback = { super.setItemModifierGroups(itemId, groupIds) },
        )
    }

    /**
     * The reply is read as an array of strings, so ["g1","g2"] becomes listOf("g1", "g2").
     */
    override suspend fun getModifierGroupIdsForItem(itemId: String): List<String> = callOrFallback(
        "getModifierGroupIdsForItem", JSONObject().put("itemId", itemId),
        parse = { j: Any? -> HostActionProtocol.stringsFromJson(asArr(j)) },
        fallback = { super.getModifierGroupIdsForItem(itemId) },
    )

    /**
     * A null reply node is checked first and returned as null, so drawerShiftFromJson only ever
     * sees an object.
     */
    override suspend fun getCurrentShift(): DrawerShift? = callOrFallback(
        "getCurrentShift", JSONObject(),
        parse = { r: Any? -> if (isNullNode(r)) null else HostActionProtocol.drawerShiftFromJson(asObj(r)) },
        fallback = { super.getCurrentShift() },
    )

    override suspend fun openShift(openedBy: String, startingCash: Double, notes: String): DrawerShift = callOrFallback(
        "openShift",
        JSONObject().put("openedBy", openedBy).put("startingCash", startingCash).put("notes", notes),
        parse = { r: Any? -> HostActionProtocol.drawerShiftFromJson(asObj(r)) },
        fallback = { super.openShift(openedBy, startingCash, notes) },
    )

    /**
     * All five arguments travel in one flat object, and the reply is parsed as a single
     * DrawerTransaction.
     */
    override suspend fun recordDrawerTransaction(shiftId: Long, type: String, amount: Double, reason: String, user: String): DrawerTransaction = callOrFallback(
        "recordDrawerTransaction",
        JSONObject().put("shiftId", shiftId).put("type", type).put("amount", amount)
            .put("reason", reason).put("user", user),
        parse = { r: Any? -> HostActionProtocol.drawerTxFromJson(asObj(r)) },
        fallback = { super.recordDrawerTransaction(shiftId, type, amount, reason, user) },
    )

    override suspend fun getDrawerTransactions(shiftId: Long): List<DrawerTransaction> = callOrFallback(
        "getDrawerTransactions", JSONObject().put("shiftId", shiftId),
        parse = { r: Any? -> HostActionProtocol.drawerTxsFromJson(asArr(r)) },
        fallback = { super.getDrawerTransactions(shiftId) },
    )

    /**
     * The whole shift is serialized, not just its id. A null override is sent as JSONObject.NULL
     * because org.json's put with a null value removes the key instead of storing it.
     */
    override suspend fun calculateShiftReport(shift: DrawerShift, actualCashOverride: Double?): ShiftReport = callOrFallback(
        "calculateShiftReport",
        JSONObject().put("shift", HostActionProtocol.drawerShiftToJson(shift))
            .put("actualCashOverride", actualCashOverride ?: JSONObject.NULL),
        parse = { r: Any? -> HostActionProtocol.shiftReportFromJson(asObj(r)) },
        fallback = { super.calculateShiftReport(shift, actualCashOverride) },
    )

    /**
     * The reply is parsed with the same shiftReportFromJson that calculateShiftReport uses.
     */
    override suspend fun closeShift(shiftId: Long, actualCash: Double, closedBy: String, notes: String): ShiftReport = callOrFallback(
        "closeShift",
        JSONObject().put("shiftId", shiftId).put("actualCash", actualCash).put("closedBy", closedBy).put("notes", notes),
        parse = { r: Any? -> HostActionProtocol.shiftReportFromJson(asObj(r)) },
        fallback = { super.closeShift(shiftId, actualCash, closedBy, notes) },
    )


    /*
     * Each override packs its arguments into a JSON object keyed by parameter name and pairs the
     * action name with a block that turns the host's reply into the return type. A matching superclass
     * call goes with it as the last block. Reply shapes differ by call: a list for shifts and timecard
     * queries, a single object or null node for lookups, and a Boolean for writes.
     */
    // Timecard and closed-shift calls: each one builds a JSON request and sends it to the host
    // through callOrFallback, with the PosRepository implementation as the fallback.
    override suspend fun getClosedShifts(limit: Int): List<DrawerShift> = callOrFallback(
        "getClosedShifts", JSONObject().put("limit", limit),
        { HostActionProtocol.drawerShiftsFromJson(asArr(it)) }
    ) { super.getClosedShifts(limit) }

    /**
     * A null node in the reply becomes a null result, meaning no active timecard. Any other reply
     * is read as a single timecard object.
     */
    override suspend fun getActiveTimecard(userId: String): Timecard? = callOrFallback(
        "getActiveTimecard", JSONObject().put("userId", userId),
        { if (isNullNode(it)) null else HostActionProtocol.timecardFromJson(asObj(it)) }
    ) { super.getActiveTimecard(userId) }

    override suspend fun getAllActiveTimecards(): List<Timecard> = callOrFallback(
        "getAllActiveTimecards", JSONObject(),
        { HostActionProtocol.timecardsFromJson(asArr(it)) }
    ) { super.getAllActiveTimecards() }

    /**
     * A null notes is passed straight to put, which in org.json removes the name, so the request
     * leaves out the notes key. clockOut instead sends an explicit JSON null.
     */
    override suspend fun clockIn(
        userId: String,
        userName: String,
        notes: String?,
        clockInTime: Long
    ): Timecard = callOrFallback(
        "clockIn", JSONObject()
            .put("userId", userId)
            .put("userName", userName)
            .put("notes", notes)
            .put("clockInTime", clockInTime),
        { HostActionProtocol.timecardFromJson(asObj(it)) }
    ) { super.clockIn(userId, userName, notes, clockInTime) }

    /**
     * Any reply that is not a Boolean, including a null node or a number, is reported as false.
     */
    override suspend fun clockOut(
        timecardId: Long,
        notes: String?,
        clockOutTime: Long
    ): Boolean = callOrFallback(
        "clockOut", JSONObject()
            .put("timecardId", timecardId)
            .put("notes", notes ?: JSONObject.NULL)
            .put("clockOutTime", clockOutTime),
        { (it as? Boolean) ?: false }
    ) { super.clockOut(timecardId, notes, clockOutTime) }

    /**
     * Each missing filter is sent as JSON null, so the host always gets all three keys. For
     * example, only userId set gives start and end as null.
     */
    override suspend fun getTimecards(
        start: Long?,
        end: Long?,
        userId: String?
    ): List<Timecard> = callOrFallback(
        "getTimecards", JSONObject()
            .put("start", start ?: JSONObject.NULL)
            .put("end", end ?: JSONObject.NULL)
            .put("userId", userId ?: JSONObject.NULL),
        { HostActionProtocol.timecardsFromJson(asArr(it)) }
    ) { super.getTimecards(start, end, userId) }

    /**
     * The timecard is nested as an object under the timecard key, built by the same protocol
     * helper that reads timecards back.
     */
    override suspend fun saveTimecard(timecard: Timecard): Boolean = callOrFallback(
        "saveTimecard", JSONObject().put("timecard", HostActionProtocol.timecardToJson(timecard)),
        { (it as? Boolean) ?: false }
    ) { super.saveTimecard(timecard) }

    override suspend fun deleteTimecard(id: Long): Boolean = callOrFallback(
        "deleteTimecard", JSONObject().put("id", id),
        { (it as? Boolean) ?: false }
    ) { super.deleteTimecard(id) }

    /*
     * Sends order-batch imports to the host as a named action with a JSON payload, and passes the
     * inherited local import as the trailing lambda of callOrFallback. The companion functions only
     * compare a local list with a host list and return what to add, update or remove. They change
     * nothing themselves.
     */
    // The batch import of orders, and the companion helpers that plan how the host's
    // menu and table lists are mirrored onto the local ones.

    override suspend fun importOrdersBatch(batch: List<ImportedOrder>): Int =
        callOrFallback("importOrdersBatch", org.json.JSONObject().put("batch", com.example.restaurantpos.net.HostActionProtocol.importedOrdersToJson(batch)), { (it as Number).toInt() }) {
            super.importOrdersBatch(batch)
        }
}
