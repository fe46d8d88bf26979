/*
 * Runs the point-of-sale SQLite queries and updates on Dispatchers.IO, and maps cursor rows into
 * MenuItem, Timecard, OrderItem and BestSeller values. Reads go through db and writes through wdb.
 * The kitchen "fire" methods read first, close the cursor, and only then write. A line is released
 * by rewriting its modifiers text without the hold marker, as decided by KitchenModifiers.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.example.restaurantpos.net.OnlineOrderClient
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext


open class PosRepository(val context: Context) {

    init { PosDatabase.init(context); if (shared == null) shared = this }

    companion object {
        @Volatile private var shared: PosRepository? = null

        /** The first repository made in this process (for [context]'s app), else a new one for [context]. */
        fun get(context: Context? = null): PosRepository =
            shared?.takeIf { context == null || it.context === (context.applicationContext ?: context) }
                ?: PosRepository(context?.applicationContext ?: context ?: error("PosRepository.get: no context")).also { shared = it }
    }

    /**
     * Both are getters, so every access re-reads PosDatabase instead of keeping a reference
     * captured when the repository was built.
     */
    val db get() = PosDatabase.db
    val wdb get() = PosDatabase.writable

    fun closeDatabase() = PosDatabase.close()
    fun reopenDatabase() { PosDatabase.writable }
    fun rawWriteHandle(): SQLiteDatabase = wdb

    /** Reads a money column (integer cents) as dollars; NaN when the money migration failed. */
    fun money(c: Cursor, col: Int): Double =
        if (PosDatabase.moneyMigrationFailed) Money.UNAVAILABLE else Money.toDollars(c.getLong(col))
    @JvmName("cursorMoney") fun Cursor.money(col: Int): Double = money(this, col)
    internal fun roundMoney(d: Double): Double =
        if (PosDatabase.moneyMigrationFailed || d.isNaN()) Money.UNAVAILABLE else Money.toDollars(Money.toCents(d))

    internal fun assertMoneyWritable() {
        check(!PosDatabase.moneyMigrationFailed) { "money migration failed: writes are blocked" }
    }

    // ---------- SETTINGS ----------

    open fun loadSettings(): PosSettings = SettingsStore(context).load()
    open fun saveSettings(s: PosSettings): Boolean = SettingsStore(context).save(s)
    fun snapshotSettings(): PosSettings = SettingsStore.sharedSettings.value ?: loadSettings()

    // ---------- OBSERVABLE STATE ----------

    private val _usersExist = MutableStateFlow(true)
    /** Re-read from the users table on each access; user writes through this repository keep it current. */
    val usersExist: StateFlow<Boolean> get() = _usersExist.also { it.value = count("SELECT COUNT(*) FROM users") > 0 }
    private val _currentShift = MutableStateFlow<DrawerShift?>(null)
    val currentShiftFlow: StateFlow<DrawerShift?> = _currentShift
    private val _shiftsVersion = MutableStateFlow(0)
    val shiftsVersion: StateFlow<Int> = _shiftsVersion
    val customerDisplayState: StateFlow<CustomerDisplayState> = CustomerDisplayHub.state

    // ---------- BACKUP ----------

    /** (orders, order lines) for the backup summary. */
    fun getBackupCounts(): Pair<Int, Int> = count("SELECT COUNT(*) FROM orders") to count("SELECT COUNT(*) FROM order_items")

    private fun count(sql: String, vararg args: String): Int =
        db.rawQuery(sql, arrayOf(*args)).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Writes a menu photo under filesDir/menu_images and returns its path, or "" on failure. */
    fun saveMenuImageBytes(ctx: Context, itemId: String, bytes: ByteArray): String = runCatching {
        val dir = File(ctx.filesDir, "menu_images").apply { mkdirs() }
        File(dir, "$itemId.jpg").apply { writeBytes(bytes) }.absolutePath
    }.getOrDefault("")

    // ---------- WRAPPERS ----------

    open suspend fun addCategory(name: String) = PosRepositoryAddCategory(this, name)()
    open suspend fun addSection(name: String): Long = PosRepositoryAddSection(this, name)()
    open suspend fun addTable(name: String, seats: Int, section: String): Long = PosRepositoryAddTable(this, name, seats, section)()
    open suspend fun addUser(username: String, pin: String, role: Role, displayName: String): Boolean =
        PosRepositoryAddUser(username, this, pin, role, displayName)().also { hasUsers() }
    open suspend fun adjustStock(adjustments: List<Pair<String, Int>>) = PosRepositoryAdjustStock(adjustments, this)()
    open suspend fun applyCustomerLoyalty(phoneRaw: String, pointsEarned: Int, pointsRedeemed: Int, spentCents: Long, name: String, address: String): Customer =
        PosRepositoryApplyCustomerLoyalty(phoneRaw, this, name, address, pointsEarned, pointsRedeemed, spentCents)()
    open suspend fun authenticateSupervisor(pin: String): Boolean = PosRepositoryAuthenticateSupervisor(this, pin)()
    open suspend fun bumpOnlineTries(no: String) = PosRepositoryBumpOnlineTries(this, no)()
    open suspend fun calculateShiftReport(shift: DrawerShift, actualCashOverride: Double? = null): ShiftReport =
        doCalculateShiftReport(shift, actualCashOverride)
    open suspend fun changePin(username: String, newPin: String): Boolean = doChangePin(newPin, username)
    open suspend fun clockIn(userId: String, userName: String, notes: String? = null, clockInTime: Long = System.currentTimeMillis()): Timecard =
        doClockIn(userId, userName, clockInTime, notes)
    open suspend fun clockOut(timecardId: Long, notes: String? = null, clockOutTime: Long = System.currentTimeMillis()): Boolean =
        doClockOut(timecardId, clockOutTime, notes)
    open suspend fun closeShift(shiftId: Long, actualCash: Double, closedBy: String, notes: String): ShiftReport =
        doCloseShift(actualCash, closedBy, notes, shiftId).also { _currentShift.value = null; _shiftsVersion.value++ }
    open suspend fun commitOrder(order: Order, items: List<OrderItem>, payments: List<Payment>, stockMultiplier: Int, tableUpdate: Pair<String, String>?, customer: Customer?) =
        commitOrderBlock(order, payments, items, stockMultiplier, tableUpdate, customer)
    open suspend fun commitOrderEdit(order: Order, items: List<OrderItem>, payments: List<Payment>, stockDeltas: List<Pair<String, Int>>, tableUpdate: Pair<String, String>?, customer: Customer?) =
        commitOrderEditBlock(order, payments, items, stockDeltas, tableUpdate, customer)
    open suspend fun deleteCategory(name: String, moveItemsTo: String?): Boolean = deleteCategoryBlock(name, moveItemsTo)
    open suspend fun deleteCoupon(code: String): Int = deleteCouponBlock(code)
    open suspend fun deleteCustomer(phone: String): Int = deleteCustomerBlock(phone)
    open suspend fun deleteMenuItem(id: String): Int = deleteMenuItemBlock(id)
    open suspend fun deleteModifierGroup(groupId: String): Int = deleteModifierGroupBlock(groupId)
    open suspend fun deleteModifierOption(optionId: String): Int = deleteModifierOptionBlock(optionId)
    open suspend fun deleteOpenTicket(orderId: String) = deleteOpenTicketBlock(orderId)

    // ---------- HELPERS ----------

    internal fun usernameTaken(name: String): Boolean = count("SELECT COUNT(*) FROM users WHERE username = ?", name) > 0

    /** PINs are stored salted, so each stored hash is checked in turn. */
    internal fun pinTaken(pin: String, exceptUsername: String? = null): Boolean =
        db.rawQuery("SELECT username, pin_hash FROM users", null).use { c ->
            var taken = false
            while (!taken && c.moveToNext()) taken = c.getString(0) != exceptUsername && Security.verify(pin, c.getString(1))
            taken
        }

    internal fun countMenuItemsInCategory(name: String): Int = count("SELECT COUNT(*) FROM menu_items WHERE category = ?", name)

    // ---------- ORDER ROWS (callers hold the transaction) ----------

    /** Maps the fixed 25-column orders SELECT (id … void_reason) to an [Order]. */
    internal fun readOrderRow(c: Cursor): Order = Order(
        c.getString(0), c.getString(1) ?: "", money(c, 2), c.getLong(3), c.getInt(4) == 1, c.getInt(5) == 1,
        c.getString(6) ?: "", c.getString(7) ?: "", c.getDouble(8), c.getDouble(9), c.getDouble(10), c.getInt(11),
        c.getString(12) ?: "", money(c, 13), c.getString(14) ?: "", c.getString(15) ?: "", c.getString(16) ?: "",
        c.getString(17) ?: "", c.getString(18) ?: "", c.getString(19) ?: "", c.getInt(20) == 1, c.getString(21) ?: "",
        money(c, 22), c.getString(23) ?: "", c.getString(24) ?: ""
    )
    @JvmName("cursorReadOrderRow") internal fun Cursor.readOrderRow(): Order = readOrderRow(this)

    private fun orderValues(o: Order) = ContentValues().apply {
        put("id", o.id); put("table_name", o.table); put("total", Money.toCents(o.total)); put("created_at", o.createdAt)
        put("paid", if (o.paid) 1 else 0); put("refunded", if (o.refunded) 1 else 0); put("refunded_by", o.refundedBy)
        put("order_type", o.orderType); put("tax_pct", o.taxPct); put("gratuity_pct", o.gratuityPct); put("tip_pct", o.tipPct)
        put("guests", o.guests); put("payment_method", o.paymentMethod); put("change", Money.toCents(o.change))
        put("saved_by", o.savedBy); put("paid_by", o.paidBy); put("customer_name", o.customerName)
        put("customer_phone", o.customerPhone); put("customer_address", o.customerAddress); put("split_group", o.splitGroup)
        put("voided", if (o.voided) 1 else 0); put("voided_by", o.voidedBy); put("discount", Money.toCents(o.discount))
        put("coupon_code", o.couponCode); put("void_reason", o.voidReason)
    }

    private fun insertLinesLocked(orderId: String, items: List<OrderItem>, payments: List<Payment>) {
        for (i in items) wdb.insert("order_items", null, ContentValues().apply {
            put("order_id", orderId); put("item_name", i.itemName); put("price", Money.toCents(i.price)); put("qty", i.qty)
            put("discount_pct", i.discountPct); put("comped", if (i.comped) 1 else 0); put("modifiers", i.modifiers)
            put("menu_item_id", i.menuItemId); put("kitchen_done", if (i.kitchenDone) 1 else 0)
            put("seat_number", i.seatNumber); put("course_number", i.course); put("comp_reason", i.compReason)
        })
        for (p in payments) wdb.insert("payments", null, ContentValues().apply {
            put("order_id", orderId); put("method", p.method); put("amount", Money.toCents(p.amount))
            put("cash_received", Money.toCents(p.cashReceived)); put("tip", Money.toCents(p.tip))
            put("created_at", p.createdAt); put("paid_by", p.paidBy)
        })
    }

    internal fun insertOrderLocked(order: Order, items: List<OrderItem>, payments: List<Payment>) {
        wdb.insertOrThrow("orders", null, orderValues(order))
        insertLinesLocked(order.id, items, payments)
    }

    /** Rewrites the order row and replaces its lines and payments; returns the orders rows updated. */
    internal fun updateOrderLocked(order: Order, items: List<OrderItem>, payments: List<Payment>): Int {
        val n = wdb.update("orders", orderValues(order), "id = ?", arrayOf(order.id))
        if (n > 0) {
            wdb.delete("order_items", "order_id = ?", arrayOf(order.id))
            wdb.delete("payments", "order_id = ?", arrayOf(order.id))
            insertLinesLocked(order.id, items, payments)
        }
        return n
    }

    /** Inserts an order unless its id is already stored; false for a duplicate. */
    internal fun insertImportedOrderLocked(order: Order, items: List<OrderItem>, payments: List<Payment>): Boolean {
        if (wdb.insertWithOnConflict("orders", null, orderValues(order), SQLiteDatabase.CONFLICT_IGNORE) == -1L) return false
        insertLinesLocked(order.id, items, payments)
        return true
    }

    /** Removes an unpaid order with its lines and frees its table when no open ticket is left there. */
    internal fun deleteOpenTicketLocked(orderId: String) {
        val table = db.rawQuery("SELECT table_name FROM orders WHERE id = ? AND paid = 0", arrayOf(orderId))
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: return
        wdb.delete("order_items", "order_id = ?", arrayOf(orderId))
        wdb.delete("payments", "order_id = ?", arrayOf(orderId))
        wdb.delete("orders", "id = ?", arrayOf(orderId))
        if (table.isNotBlank() && count("SELECT COUNT(*) FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0", table) == 0)
            setTableStatusLocked(table, "free")
    }

    internal fun refundOrderLocked(orderId: String, by: String, reason: String): Int =
        wdb.update("orders", ContentValues().apply { put("refunded", 1); put("refunded_by", by); put("void_reason", reason) },
            "id = ? AND refunded = 0", arrayOf(orderId))

    /** Marks the order voided; voiding an open ticket also frees its table once no open ticket is left there. */
    internal fun voidOrderLocked(orderId: String, by: String, paid: Boolean, reason: String): Int {
        val n = wdb.update("orders", ContentValues().apply { put("voided", 1); put("voided_by", by); put("void_reason", reason) },
            "id = ? AND voided = 0", arrayOf(orderId))
        val table = db.rawQuery("SELECT table_name FROM orders WHERE id = ?", arrayOf(orderId)).use { if (it.moveToFirst()) it.getString(0) else null }
        if (n > 0 && !paid && !table.isNullOrBlank() &&
            count("SELECT COUNT(*) FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0", table) == 0) setTableStatusLocked(table, "free")
        return n
    }

    internal fun setTableStatusLocked(name: String, status: String): Int =
        wdb.update("tables", ContentValues().apply { put("status", status) }, "name = ?", arrayOf(name))

    /** Upserts by normalized phone; stored counters are never lowered by a save. */
    internal fun saveCustomerLocked(customer: Customer) {
        val phone = normalizePhone(customer.phone)
        val now = System.currentTimeMillis()
        val v = ContentValues().apply {
            put("phone", phone); put("name", customer.name); put("address", customer.address); put("last_used", now)
            put("orders_count", customer.ordersCount); put("points", customer.points); put("total_spent_cents", customer.totalSpentCents)
        }
        if (wdb.insertWithOnConflict("customers", null, v, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
            wdb.execSQL(
                "UPDATE customers SET name = ?, address = ?, last_used = ?, orders_count = MAX(COALESCE(orders_count, 0), ?), " +
                    "points = MAX(COALESCE(points, 0), ?), total_spent_cents = MAX(COALESCE(total_spent_cents, 0), ?) WHERE phone = ?",
                arrayOf<Any>(customer.name, customer.address, now, customer.ordersCount, customer.points, customer.totalSpentCents, phone)
            )
        }
    }

    // ---------- STOCK (stock -1 = not tracked) ----------

    internal fun applyStockAdjustmentsLocked(adjustments: List<Pair<String, Int>>) {
        for ((id, delta) in adjustments) {
            if (id.isBlank() || delta == 0) continue
            wdb.execSQL("UPDATE menu_items SET stock = MAX(stock + ?, 0) WHERE id = ? AND stock >= 0", arrayOf<Any>(delta, id))
        }
    }

    internal fun applyStockForItemsLocked(items: List<OrderItem>, multiplier: Int) =
        applyStockAdjustmentsLocked(ApplyStockForItemsLockedGrouping(items).fold(0) { acc, i -> acc + i.qty }
            .map { (id, qty) -> (id as String) to qty * multiplier })

    internal fun applyStockForOrderLocked(orderId: String, sign: Int) =
        applyStockAdjustmentsLocked(db.rawQuery(
            "SELECT menu_item_id, SUM(qty) FROM order_items WHERE order_id = ? AND menu_item_id <> '' GROUP BY menu_item_id", arrayOf(orderId)
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getInt(1) * sign) } })


    // ---------- ONLINE ORDERS ----------

    internal val ONLINE_COLS = "no, created_at, status, payload, printed_at, error, cash_collected, tries, synced, pickup, total, needs_review"

    internal fun rowOf(c: Cursor) = OnlineRow(
        c.getString(0), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "", c.getLong(4), c.getString(5) ?: "",
        money(c, 6), c.getInt(7), c.getInt(8) == 1, c.getInt(9) == 1, money(c, 10), c.getInt(11) == 1
    )

    /** Today's online-order tally (local midnight to now). */
    open suspend fun onlineStats(): OnlineStats? {
        val start = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        return onlineStats(start.timeInMillis, System.currentTimeMillis())
    }

    data class OnlineRow(
        val no: String, val createdAt: Long, val status: String, val payload: String, val printedAt: Long, val error: String,
        val cashCollected: Double, val tries: Int, val synced: Boolean, val pickup: Boolean, val total: Double, val needsReview: Boolean
    )

    data class OnlineStats(
        val orders: Int, val printed: Int, val done: Int, val failed: Int, val delivery: Int, val pickup: Int,
        val sales: Double, val cashExpected: Double, val cashCollected: Double, val needsReview: Int
    )

    data class ImportedOrder(val order: Order, val items: List<OrderItem>, val payments: List<Payment>)

    // ---------- TIP POOL ----------

    /**
     * Pools card tips (payments.tip of the sales' non-cash payments in the window) with [cashTips] and splits them among the
     * staff whose timecards overlap the window. [overrides] maps userId to (isEligible, weight).
     * HOURS splits by hours, EQUAL evenly, ROLE_WEIGHTED by hours × weight.
     */
    suspend fun calculateTipPool(
        startMillis: Long, endMillis: Long, cashTips: Double, rule: TipPoolRule,
        overrides: Map<String, Pair<Boolean, Double>> = emptyMap()
    ): TipPoolReport = withContext(Dispatchers.IO) {
        val cardTips = db.rawQuery(
            "SELECT COALESCE(SUM(pm.tip), 0) FROM payments pm JOIN orders o ON o.id = pm.order_id " +
                "WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ? AND pm.method NOT LIKE ?",
            arrayOf(startMillis.toString(), endMillis.toString(), "%cash%")
        ).use { if (it.moveToFirst()) money(it, 0) else 0.0 }
        val hours = LinkedHashMap<String, Pair<String, Double>>()
        db.rawQuery(
            "SELECT user_id, user_name, clock_in, clock_out FROM timecards WHERE clock_in <= ? AND (clock_out = 0 OR clock_out >= ?) ORDER BY clock_in",
            arrayOf(endMillis.toString(), startMillis.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val out = c.getLong(3).let { if (it <= 0) minOf(endMillis, System.currentTimeMillis()) else minOf(it, endMillis) }
                val h = (out - maxOf(c.getLong(2), startMillis)).coerceAtLeast(0L) / 3_600_000.0
                val id = c.getString(0) ?: ""
                hours[id] = (c.getString(1) ?: id) to ((hours[id]?.second ?: 0.0) + h)
            }
        }
        val roles = getUsers().associate { it.username to it.role }
        val pool = cardTips + cashTips
        val members = hours.map { (id, v) ->
            val o = overrides[id]
            TipPoolMember(id, v.first, roles[id] ?: Role.WAITER, Math.rint(v.second * 100) / 100, o?.second ?: 1.0, o?.first ?: (roles[id] != Role.OWNER && roles[id] != Role.MANAGER))
        }
        val eligible = members.filter { it.isEligible }
        val totalHours = eligible.sumOf { it.hoursWorked }
        fun basis(m: TipPoolMember) = when (rule) {
            TipPoolRule.HOURS -> m.hoursWorked
            TipPoolRule.EQUAL -> 1.0
            TipPoolRule.ROLE_WEIGHTED -> m.hoursWorked * m.weight
        }
        val totalBasis = eligible.sumOf { basis(it) }
        val shared = members.map { m ->
            val part = if (m.isEligible && totalBasis > 0) basis(m) / totalBasis else 0.0
            m.copy(tipShare = Math.rint(pool * part * 100) / 100, sharePercent = Math.rint(part * 1000) / 10)
        }.sortedWith(ThenByTipShareComparator(TipPoolEligibleComparator()))
        TipPoolReport(startMillis, endMillis, cardTips, cashTips, pool, totalHours,
            if (totalHours > 0) Math.rint(pool / totalHours * 100) / 100 else 0.0, rule, shared)
    }

    // ---------- TODAY'S FIGURES (remote state snapshot) ----------

    private val SALE = "paid = 1 AND refunded = 0 AND voided = 0 AND created_at BETWEEN ? AND ?"

    suspend fun getDaySummary(startMillis: Long, nowMillis: Long): DaySummary {
        val cash = getMethodTotals(startMillis, nowMillis).filter { it.method.contains("Cash", true) }.sumOf { it.amount }
        return withContext(Dispatchers.IO) {
            db.rawQuery(
                "SELECT COUNT(*), COALESCE(SUM(total), 0), COALESCE(SUM(order_type = ?), 0), COALESCE(SUM(order_type = ?), 0) FROM orders WHERE $SALE",
                arrayOf(OrderTypes.TO_GO, OrderTypes.DINE_IN, startMillis.toString(), nowMillis.toString())
            ).use { c ->
                c.moveToFirst()
                DaySummary(
                    c.getInt(0), money(c, 1), cash, c.getInt(2), c.getInt(3),
                    count("SELECT COUNT(*) FROM orders WHERE paid = 0 AND voided = 0"),
                    count("SELECT COUNT(*) FROM online_orders WHERE printed_at = 0 AND status NOT IN ('printed', 'done', 'void')")
                )
            }
        }
    }

    suspend fun getHourlySalesToday(startMillis: Long, nowMillis: Long): List<HourlySalesStat> = withContext(Dispatchers.IO) {
        db.rawQuery(
            "SELECT CAST(strftime('%H', created_at / 1000, 'unixepoch', 'localtime') AS INTEGER) h, COUNT(*), COALESCE(SUM(total), 0), " +
                "SUM(order_type = ?), SUM(order_type = ?) FROM orders WHERE $SALE GROUP BY h ORDER BY h",
            arrayOf(OrderTypes.DINE_IN, OrderTypes.TO_GO, startMillis.toString(), nowMillis.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(HourlySalesStat(c.getInt(0), c.getInt(1), money(c, 2), c.getInt(3), c.getInt(4))) } }
    }

    suspend fun getTopSellingItemsToday(startMillis: Long, nowMillis: Long, limit: Int): List<TopSellingItemStat> =
        getBestSellers(startMillis, nowMillis, limit).map { TopSellingItemStat(it.itemName, it.qty, it.revenue) }

    suspend fun getCategorySalesToday(startMillis: Long, nowMillis: Long): List<CategorySalesStat> = withContext(Dispatchers.IO) {
        db.rawQuery(
            "SELECT COALESCE(m.category, 'Other') cat, SUM(oi.qty), SUM(oi.price * oi.qty) FROM order_items oi " +
                "JOIN orders o ON o.id = oi.order_id LEFT JOIN menu_items m ON m.id = oi.menu_item_id " +
                "WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ? GROUP BY cat ORDER BY 3 DESC",
            arrayOf(startMillis.toString(), nowMillis.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(CategorySalesStat(c.getString(0), c.getInt(1), money(c, 2))) } }
    }

    suspend fun getActiveTablesSummary(nowMillis: Long): List<ActiveTableSummary> = withContext(Dispatchers.IO) {
        db.rawQuery(
            "SELECT o.table_name, o.guests, o.created_at, o.total, (SELECT COALESCE(SUM(qty), 0) FROM order_items WHERE order_id = o.id), o.id " +
                "FROM orders o WHERE o.paid = 0 AND o.voided = 0 AND o.table_name <> '' ORDER BY o.created_at", null
        ).use { c ->
            buildList { while (c.moveToNext()) add(ActiveTableSummary(c.getString(0), c.getInt(1), (nowMillis - c.getLong(2)) / 60_000, money(c, 3), c.getInt(4), c.getString(5))) }
        }
    }

    suspend fun getActiveStaffSummary(nowMillis: Long): List<ActiveStaffSummary> {
        val roles = getUsers().associate { it.username to it.role.name }
        return getAllActiveTimecards().map {
            ActiveStaffSummary(it.userId, it.userName, roles[it.userId] ?: "", it.clockIn, (nowMillis - it.clockIn) / 60_000)
        }
    }

    data class DaySummary(
        val orderCount: Int, val gross: Double, val cashCollected: Double, val pickupCount: Int, val dineInCount: Int,
        val openTickets: Int, val unprintedOnlineOrders: Int
    )
    data class HourlySalesStat(val hour: Int, val count: Int, val gross: Double, val dineInCount: Int, val pickupCount: Int)
    data class TopSellingItemStat(val name: String, val qty: Int, val amount: Double)
    data class CategorySalesStat(val category: String, val count: Int, val gross: Double)
    data class ActiveTableSummary(val tableName: String, val guests: Int, val seatedMinutes: Long, val total: Double, val itemCount: Int, val orderId: String)
    data class ActiveStaffSummary(val userId: String, val userName: String, val role: String, val clockedInAt: Long, val durationMinutes: Long)

    // ---------- MENU ----------

    /** First menu item with exactly this name, or null. Blank image/color become null. */
    open suspend fun findMenuItemByName(name: String): MenuItem? = withContext(Dispatchers.IO) {
        // The getters below read columns by position, so any change to this SELECT list must also
        // change the indexes in the MenuItem mapping.
        val c = db.rawQuery(
            "SELECT id, name, price, category, available, image, color, barcode, stock, low_stock, publish_online, description FROM menu_items WHERE name = ? LIMIT 1",
            arrayOf(name)
        )
        // With no matching row, moveToFirst is false and the result is null. A stored "" for image
        // or color becomes null, a null barcode or description becomes "", and only 1 counts as
        // true for available and publish_online.
        val item = if (c.moveToFirst()) MenuItem(
            c.getString(0),
            c.getString(1),
            money(c, 2),
            c.getString(3),
            c.getInt(4) == 1,
            c.getString(5)?.takeIf { it.isNotEmpty() },
            c.getString(6)?.takeIf { it.isNotEmpty() },
            c.getString(7) ?: "",
            c.getInt(8),
            c.getInt(9),
            c.getInt(10) == 1,
            c.getString(11) ?: ""
        ) else null
        c.close()
        item
    }

    // ---------- KITCHEN ----------

    /** Releases every held line of an order: held modifiers are rewritten without the hold marker. */
    open suspend fun fireAllKitchenLines(orderId: String): Unit = withContext(Dispatchers.IO) {
        // Updates are gathered into a list while the cursor is open and applied after it is
        // closed, so no row is rewritten while it is still being read.
        val c = db.rawQuery("SELECT line_id, modifiers FROM order_items WHERE order_id = ?", arrayOf(orderId))
        val updates = mutableListOf<Pair<Long, String>>()
        while (c.moveToNext()) {
            val lineId = c.getLong(0)
            val mods = c.getString(1) ?: ""
            // Only lines that KitchenModifiers reports as held are collected. Lines that are not
            // held are never written.
            if (KitchenModifiers.isHold(mods)) updates.add(lineId to KitchenModifiers.stripHold(mods))
        }
        c.close()
        for ((lineId, mods) in updates) {
            val values = ContentValues()
            values.put("modifiers", mods)
            // Each held line gets its own update, matched by line_id. An order with no held lines
            // causes no writes.
            wdb.update("order_items", values, "line_id = ?", arrayOf(lineId.toString()))
        }
    }

    /** Releases the held lines of one course of an order. */
    open suspend fun fireCourse(orderId: String, course: Int): Unit = withContext(Dispatchers.IO) {
        // This works like fireAllKitchenLines but also filters by course_number. The course is
        // bound as a string, so course 2 is sent as "2".
        val c = db.rawQuery(
            "SELECT line_id, modifiers FROM order_items WHERE order_id = ? AND course_number = ?",
            arrayOf(orderId, course.toString())
        )
        val updates = mutableListOf<Pair<Long, String>>()
        while (c.moveToNext()) {
            val lineId = c.getLong(0)
            val mods = c.getString(1) ?: ""
            if (KitchenModifiers.isHold(mods)) updates.add(lineId to KitchenModifiers.stripHold(mods))
        }
        c.close()
        for ((lineId, mods) in updates) {
            val values = ContentValues()
            values.put("modifiers", mods)
            wdb.update("order_items", values, "line_id = ?", arrayOf(lineId.toString()))
        }
    }

    /** Releases a single held line; lines that are not on hold are left untouched. */
    open suspend fun fireKitchenLine(lineId: Long): Unit = withContext(Dispatchers.IO) {
        val c = db.rawQuery("SELECT modifiers FROM order_items WHERE line_id = ?", arrayOf(lineId.toString()))
        // If the line does not exist or is not held, stripped stays null and the update below is
        // skipped.
        val stripped = if (c.moveToFirst()) {
            val mods = c.getString(0) ?: ""
            if (KitchenModifiers.isHold(mods)) KitchenModifiers.stripHold(mods) else null
        } else null
        c.close()
        if (stripped != null) {
            val values = ContentValues()
            values.put("modifiers", stripped)
            wdb.update("order_items", values, "line_id = ?", arrayOf(lineId.toString()))
        }
    }

    // ---------- TIMECARDS ----------

    /** The user's latest open timecard (clock_out = 0), or null. */
    open suspend fun getActiveTimecard(userId: String): Timecard? = withContext(Dispatchers.IO) {
        // A clock_out of 0 marks an open timecard. If a user has several open ones, clock_in DESC
        // with LIMIT 1 returns the newest.
        val c = db.rawQuery(
            "SELECT id, user_id, user_name, clock_in, clock_out, notes FROM timecards WHERE user_id = ? AND clock_out = 0 ORDER BY clock_in DESC LIMIT 1",
            arrayOf(userId)
        )
        val timecard = if (c.moveToFirst())
            Timecard(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getLong(3), c.getLong(4), c.getString(5) ?: "")
        else null
        c.close()
        timecard
    }

    /**
     * Returns every open timecard with the earliest clock_in first, or an empty list when no one
     * is clocked in.
     */
    open suspend fun getAllActiveTimecards(): List<Timecard> = withContext(Dispatchers.IO) {
        val result = mutableListOf<Timecard>()
        val c = db.rawQuery(
            "SELECT id, user_id, user_name, clock_in, clock_out, notes FROM timecards WHERE clock_out = 0 ORDER BY clock_in ASC",
            null
        )
        while (c.moveToNext()) {
            result += Timecard(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getLong(3), c.getLong(4), c.getString(5) ?: "")
        }
        c.close()
        result
    }

    // ---------- REPORTS ----------

    /** Every order line of orders created in the window, in creation order. */
    open suspend fun getAllItemsBetween(startMillis: Long, endMillis: Long): List<OrderItem> = withContext(Dispatchers.IO) {
        val result = mutableListOf<OrderItem>()
        // BETWEEN includes both endpoints. COALESCE fills in missing values: seat becomes 0,
        // course becomes 1 and comp reason becomes ''. Lines keep their line_id order within each
        // order.
        val c = db.rawQuery(
            "SELECT oi.order_id, oi.item_name, oi.price, oi.qty, oi.discount_pct, oi.comped, oi.modifiers, COALESCE(oi.seat_number, 0), COALESCE(oi.course_number, 1), COALESCE(oi.comp_reason, '')\n               FROM order_items oi\n               JOIN orders o ON o.id = oi.order_id\n               WHERE o.created_at BETWEEN ? AND ?\n               ORDER BY o.created_at, oi.line_id",
            arrayOf(startMillis.toString(), endMillis.toString())
        )
        while (c.moveToNext()) {
            result += OrderItem(
                c.getString(0),
                c.getString(1),
                money(c, 2),
                c.getInt(3),
                c.getDouble(4),
                c.getInt(5) == 1,
                c.getString(6) ?: "",
                seatNumber = c.getInt(7),
                course = c.getInt(8),
                compReason = (if (c.columnCount > 9) c.getString(9) else null) ?: ""
            )
        }
        c.close()
        result
    }

    /** Top items by quantity (then revenue) over paid, non-refunded, non-voided orders in the window. */
    open suspend fun getBestSellers(startMillis: Long, endMillis: Long, limit: Int): List<BestSeller> = withContext(Dispatchers.IO) {
        val result = mutableListOf<BestSeller>()
        // ORDER BY 2, 3 means quantity first and then revenue. For example, A with qty 5 and
        // revenue 50 ranks below B with qty 5 and revenue 60. Revenue is price × qty and does not
        // use discount_pct or comped.
        val c = db.rawQuery(
            "SELECT oi.item_name, SUM(oi.qty), SUM(oi.price * oi.qty)\n               FROM order_items oi\n               JOIN orders o ON o.id = oi.order_id\n               WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ?\n               GROUP BY oi.item_name ORDER BY 2 DESC, 3 DESC LIMIT ?",
            arrayOf(startMillis.toString(), endMillis.toString(), limit.toString())
        )
        while (c.moveToNext()) {
            // SUM(qty) is read with getInt and the revenue sum with money, matching the column
            // order of the SELECT.
            result += BestSeller(c.getString(0), c.getInt(1), money(c, 2))
        }
        c.close()
        result
    }

    /*
     * Overwrites one customer's points, found by normalized phone number.
     */
    /**
     * 直接写入顾客积分（不低于 0）。
     * 不挂到订单上，只是数据层覆盖一个数值；手机号归一化后为空则不处理。
     */
    open suspend fun updateCustomerPoints(phoneRaw: String, points: Int) =
        withContext(Dispatchers.IO) {
            val p = normalizePhone(phoneRaw)
            // A phone that normalizes to blank returns without touching the database.
            if (p.isBlank()) return@withContext
            val values = ContentValues().apply {
                // Negative points are clamped, so -5 is stored as 0.
                put("points", points.coerceAtLeast(0))
            }
            wdb.update("customers", values, "phone = ?", arrayOf(p))
        }

    /*
     * Commits a ticket split as one transaction. Each check is updated in place if it reuses the
     * original id, and inserted otherwise. The original is deleted if no check took it over. Stock and
     * table status are then applied. Any exception skips setTransactionSuccessful, so endTransaction
     * rolls everything back.
     */
    /**
     * 拆单原子提交：把一张未结单拆成 N 张独立未结单（任一环节失败整体回滚、不会出现半拆状态）
     *
     * 语义：
     * 1. 每份 [SplitCheck] 写成一张独立 Order；其中若有 [originalId] 命中则用 [updateOrderLocked] 替换，否则 INSERT
     * 2. 原单（[originalId]）没被任何 [SplitCheck] 复用时，删掉原单
     * 3. [decrementStock]=true 时统一对所有 OrderItem 扣库存
     * 4. 选定 [occupyTable] 时把该桌置 occupied
     *
     * 原单更新失败 → IllegalStateException 回滚。
     */
    open suspend fun splitTicket(
        checks: List<SplitCheck>,
        originalId: String?,
        decrementStock: Boolean,
        occupyTable: String?,
    ) = withContext(Dispatchers.IO) {
        db.beginTransaction()
        try {
            // This is computed before the loop so that the later delete step knows whether some check
            // kept the original id.
            val originalReused = originalId != null && checks.any { it.order.id == originalId }
            val allItems = mutableListOf<OrderItem>()
            checks.forEach { check ->
                if (originalId != null && check.order.id == originalId) {
                    val n = updateOrderLocked(check.order, check.items, emptyList())
                    // An update count other than 1 means the original row is gone. Throwing here also
                    // undoes the checks already inserted.
                    if (n != 1) throw IllegalStateException("拆单失败：原单 $originalId 不存在")
                } else {
                    insertOrderLocked(check.order, check.items, emptyList())
                }
                allItems.addAll(check.items)
            }
            if (originalId != null && !originalReused) {
                deleteOpenTicketLocked(originalId)
            }
            // Stock is adjusted once over the combined items of every check, passing -1 as the
            // direction.
            if (decrementStock) applyStockForItemsLocked(allItems, -1)
            if (occupyTable != null) setTableStatusLocked(occupyTable, "occupied")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /*
     * Sums item quantities over all order lines whose order was created within a time range, skipping
     * refunded and voided orders. It returns 0 when nothing matches.
     */
    /** 指定时间区间内商品销量合计（不过滤分类与品名，排除退款与作废单） */
    open suspend fun totalItemsSoldBetween(startMillis: Long, endMillis: Long): Int = withContext(Dispatchers.IO) {
        var total = 0
        val sql = """
            SELECT COALESCE(SUM(oi.qty),0) FROM order_items oi
            JOIN orders o ON oi.order_id = o.id
            WHERE o.created_at BETWEEN ? AND ?
              AND o.refunded = 0 AND o.voided = 0
        """.trimIndent()
        // BETWEEN includes both bounds, so an order created exactly at endMillis is counted.
        db.rawQuery(sql, arrayOf(startMillis.toString(), endMillis.toString())).use { c ->
            if (c.moveToFirst()) total = c.getInt(0)
        }
        total
    }

    /*
     * Reads every category name on the IO dispatcher, ordered by the ord column and then
     * alphabetically by name.
     */
    open suspend fun getCategories(): List<String> = withContext(Dispatchers.IO) {
        buildList {
            val c = db.rawQuery("SELECT name FROM categories ORDER BY ord, name", null)
            while (c.moveToNext()) add(c.getString(0))
            c.close()
        }
    }

    /*
     * Loads the most recently closed drawer shifts, newest closing time first, capped at limit rows,
     * and maps each row into a DrawerShift on the IO dispatcher.
     */
    open suspend fun getClosedShifts(limit: Int): List<DrawerShift> = withContext(Dispatchers.IO) {
        buildList {
            // rawQuery accepts only string selection arguments, so the limit is bound as its decimal
            // text.
            val c = db.rawQuery(
                "SELECT id, opened_at, closed_at, opened_by, closed_by, starting_cash, actual_cash, expected_cash, notes, status FROM drawer_shifts WHERE status = 'closed' ORDER BY closed_at DESC LIMIT ?",
                arrayOf(limit.toString())
            )
            while (c.moveToNext()) {
                // Null text columns become empty strings, and a null status falls back to closed,
                // which matches the WHERE filter.
                add(
                    DrawerShift(
                        id = c.getLong(0),
                        openedAt = c.getLong(1),
                        closedAt = c.getLong(2),
                        openedBy = c.getString(3) ?: "",
                        closedBy = c.getString(4) ?: "",
                        startingCash = money(c, 5),
                        actualCash = money(c, 6),
                        expectedCash = money(c, 7),
                        notes = c.getString(8) ?: "",
                        status = c.getString(9) ?: "closed"
                    )
                )
            }
            c.close()
        }
    }

    /*
     * Lists every coupon sorted by code, read on the IO dispatcher.
     */
    open suspend fun getCoupons(): List<Coupon> = withContext(Dispatchers.IO) {
        buildList {
            val c = db.rawQuery("SELECT code, discount_type, value, active FROM coupons ORDER BY code", null)
            // A null discount type defaults to percent, and a coupon is active only when the stored
            // value equals 1.
            while (c.moveToNext()) add(Coupon(c.getString(0), c.getString(1) ?: "percent", c.getDouble(2), c.getInt(3) == 1))
            c.close()
        }
    }

    /*
     * Finds the open drawer shift on the IO dispatcher and returns null when none exists. If several
     * rows are open, it returns the one with the highest id.
     */
    open suspend fun getCurrentShift(): DrawerShift? = withContext(Dispatchers.IO) {
        val c = db.rawQuery(
            "SELECT id, opened_at, closed_at, opened_by, closed_by, starting_cash, actual_cash, expected_cash, notes, status FROM drawer_shifts WHERE status = 'open' ORDER BY id DESC LIMIT 1",
            null
        )
        // moveToFirst is false for an empty result, which yields null instead of a shift.
        val s = if (c.moveToFirst()) {
            DrawerShift(
                id = c.getLong(0),
                openedAt = c.getLong(1),
                closedAt = c.getLong(2),
                openedBy = c.getString(3) ?: "",
                closedBy = c.getString(4) ?: "",
                startingCash = money(c, 5),
                actualCash = money(c, 6),
                expectedCash = money(c, 7),
                notes = c.getString(8) ?: "",
                status = c.getString(9) ?: "open"
            )
        } else null
        c.close()
        s.also { _currentShift.value = it }
    }

    /*
     * Looks up one customer by phone after normalizing the raw input. It returns null when the
     * normalized number is blank or when no row matches.
     */
    open suspend fun getCustomer(phoneRaw: String): Customer? = withContext(Dispatchers.IO) {
        val p = normalizePhone(phoneRaw)
        if (p.isBlank()) return@withContext null
        // COALESCE turns null counters into 0, so getInt and getLong read zeros instead of depending
        // on how the cursor handles nulls.
        val c = db.rawQuery(
            "SELECT phone, name, address, COALESCE(orders_count, 0), COALESCE(points, 0), COALESCE(total_spent_cents, 0) FROM customers WHERE phone = ? LIMIT 1",
            arrayOf(p)
        )
        val customer = if (c.moveToFirst()) {
            Customer(
                phone = c.getString(0),
                name = c.getString(1) ?: "",
                address = c.getString(2) ?: "",
                ordersCount = c.getInt(3),
                points = c.getInt(4),
                totalSpentCents = c.getLong(5)
            )
        } else null
        c.close()
        customer
    }

    /*
     * Returns up to limit customers, most recently used first, on the IO dispatcher. Each row is
     * mapped the same way as in the single-customer lookup.
     */
    open suspend fun getCustomers(limit: Int): List<Customer> = withContext(Dispatchers.IO) {
        buildList {
            val c = db.rawQuery(
                "SELECT phone, name, address, COALESCE(orders_count, 0), COALESCE(points, 0), COALESCE(total_spent_cents, 0) FROM customers ORDER BY last_used DESC LIMIT ?",
                arrayOf(limit.toString())
            )
            while (c.moveToNext()) add(
                Customer(
                    phone = c.getString(0),
                    name = c.getString(1) ?: "",
                    address = c.getString(2) ?: "",
                    ordersCount = c.getInt(3),
                    points = c.getInt(4),
                    totalSpentCents = c.getLong(5)
                )
            )
            c.close()
        }
    }

    /*
     * Lists the cash drawer transactions of one shift in ascending id order and maps each row to a
     * DrawerTransaction on the IO dispatcher.
     */
    open suspend fun getDrawerTransactions(shiftId: Long): List<DrawerTransaction> = withContext(Dispatchers.IO) {
        buildList {
            val c = db.rawQuery(
                "SELECT id, shift_id, type, amount, reason, user, created_at FROM drawer_transactions WHERE shift_id = ? ORDER BY id ASC",
                arrayOf(shiftId.toString())
            )
            while (c.moveToNext()) {
                // Null type, reason and user become empty strings, and amount is read through money
                // like the shift cash columns.
                add(
                    DrawerTransaction(
                        id = c.getLong(0),
                        shiftId = c.getLong(1),
                        type = c.getString(2) ?: "",
                        amount = money(c, 3),
                        reason = c.getString(4) ?: "",
                        user = c.getString(5) ?: "",
                        createdAt = c.getLong(6)
                    )
                )
            }
            c.close()
        }
    }

    /*
     * Loads every line of one order on the IO dispatcher. Each OrderItem takes its orderId from the
     * argument instead of from the row.
     */
    /** Returns all order items stored for the given order id */
    open suspend fun getItemsForOrder(orderId: String): List<OrderItem> = withContext(Dispatchers.IO) { getItemsForOrderInternal(orderId) }

    internal fun getItemsForOrderInternal(orderId: String): List<OrderItem> =
        buildList {
            // Missing seat numbers read as 0, missing course numbers as 1, and a missing comp reason
            // as an empty string.
            val c = db.rawQuery(
                "SELECT item_name, price, qty, discount_pct, comped, modifiers, menu_item_id, line_id, kitchen_done, " +
                    "COALESCE(seat_number, 0), COALESCE(course_number, 1), COALESCE(comp_reason, '') " +
                    "FROM order_items WHERE order_id = ?",
                arrayOf(orderId)
            )
            // comped and kitchenDone are true only when the stored integer equals 1.
            while (c.moveToNext()) add(
                OrderItem(
                    orderId = orderId,
                    itemName = c.getString(0), price = money(c, 1),
                    qty = c.getInt(2), discountPct = c.getDouble(3),
                    comped = c.getInt(4) == 1,
                    modifiers = c.getString(5) ?: "", menuItemId = c.getString(6) ?: "",
                    lineId = c.getLong(7), kitchenDone = c.getInt(8) == 1,
                    seatNumber = c.getInt(9), course = c.getInt(10),
                    compReason = if (c.columnCount > 11) c.getString(11) ?: "" else ""
                )
            )
            c.close()
        }

    /*
     * Loads every modifier group on the IO dispatcher, mapping each row of modifier_groups to a
     * ModifierGroup sorted by name.
     */
    /** All modifier groups, ordered by name. */
    open suspend fun getModifierGroups(): List<ModifierGroup> = withContext(Dispatchers.IO) {
        val out = mutableListOf<ModifierGroup>()
        val c = db.rawQuery(
            "SELECT id, name, min_select, max_select, required FROM modifier_groups ORDER BY name", null
        )
        // Columns are read by position in SELECT order, and required is true only for a stored 1, so a
        // stored 2 reads as false.
        while (c.moveToNext()) {
            out.add(
                ModifierGroup(
                    c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4) == 1
                )
            )
        }
        c.close()
        out
    }

    /*
     * Resolves a menu item's modifier group ids, then loads each group with its own single-row query
     * on the IO dispatcher.
     */
    /** Modifier groups attached to a menu item; ids without a matching group are skipped. */
    open suspend fun getModifierGroupsForItem(itemId: String): List<ModifierGroup> = withContext(Dispatchers.IO) {
        // mapNotNull drops ids whose lookup finds no row, so the result keeps the id order but may be
        // shorter than the id list.
        getModifierGroupIdsForItem(itemId).mapNotNull { gid ->
            val c = db.rawQuery(
                "SELECT id, name, min_select, max_select, required FROM modifier_groups WHERE id = ?",
                arrayOf(gid)
            )
            val g = if (c.moveToFirst()) ModifierGroup(
                c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4) == 1
            ) else null
            c.close()
            g
        }
    }

    /*
     * Lists the options of one modifier group, sorted by name, on the IO dispatcher.
     */
    open suspend fun getModifierOptions(groupId: String): List<ModifierOption> = withContext(Dispatchers.IO) {
        val out = mutableListOf<ModifierOption>()
        val c = db.rawQuery(
            "SELECT id, group_id, name, price_delta FROM modifier_options WHERE group_id = ? ORDER BY name",
            arrayOf(groupId)
        )
        // price_delta at column 3 is read through money rather than a raw getter, while the other
        // three columns are read as strings.
        while (c.moveToNext()) out.add(ModifierOption(c.getString(0), c.getString(1), c.getString(2), money(c, 3)))
        c.close()
        out
    }

    /*
     * Looks up one online order by its no column and returns null when no row matches.
     */
    open suspend fun getOnlineOrder(no: String): PosRepository.OnlineRow? = withContext(Dispatchers.IO) {
        // use closes the cursor even if rowOf throws.
        db.rawQuery("SELECT $ONLINE_COLS FROM online_orders WHERE no = ?", arrayOf(no))
            .use { c -> if (c.moveToFirst()) rowOf(c) else null }
    }

    /*
     * Fetches unfinished orders, meaning rows with both paid and voided equal to 0, oldest created_at
     * first, each decoded by readOrderRow.
     */
    /** Orders that are neither paid nor voided, oldest first. */
    open suspend fun getOpenTickets(): List<Order> = withContext(Dispatchers.IO) {
        // This column list is repeated verbatim in getOrder and getOrdersBetween, since all three hand
        // their cursor to readOrderRow.
        val c = db.rawQuery(
            "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, " +
                "order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, " +
                "change, saved_by, paid_by, customer_name, customer_phone, customer_address, " +
                "split_group, voided, voided_by, discount, coupon_code, void_reason " +
                "FROM orders WHERE paid = 0 AND voided = 0 ORDER BY created_at ASC", null
        )
        val out = mutableListOf<Order>()
        // With no open orders the loop never runs and an empty list is returned.
        while (c.moveToNext()) out.add(readOrderRow(c))
        c.close()
        out
    }

    /*
     * Fetches a single order by id, returning null when nothing matches.
     */
    open suspend fun getOrder(id: String): Order? = withContext(Dispatchers.IO) {
        // LIMIT 1 stops after the first match, so even if an id appeared twice only one row would be
        // decoded.
        val c = db.rawQuery(
            "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, " +
                "order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, " +
                "change, saved_by, paid_by, customer_name, customer_phone, customer_address, " +
                "split_group, voided, voided_by, discount, coupon_code, void_reason " +
                "FROM orders WHERE id = ? LIMIT 1", arrayOf(id)
        )
        // moveToFirst is false on an empty result, which becomes the null return.
        val res = if (c.moveToFirst()) readOrderRow(c) else null
        c.close()
        res
    }

    /*
     * Returns orders created within a millisecond range, newest first, decoded through readOrderRow.
     */
    open suspend fun getOrdersBetween(startMillis: Long, endMillis: Long): List<Order> = withContext(Dispatchers.IO) {
        // The bounds are bound as strings because rawQuery takes only String arguments, and BETWEEN
        // includes both ends, so start 1000 and end 2000 match created_at 1000 and 2000 alike, while a
        // start above the end matches nothing.
        val c = db.rawQuery(
            "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, " +
                "order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, " +
                "change, saved_by, paid_by, customer_name, customer_phone, customer_address, " +
                "split_group, voided, voided_by, discount, coupon_code, void_reason " +
                "FROM orders WHERE created_at BETWEEN ? AND ? ORDER BY created_at DESC",
            arrayOf(startMillis.toString(), endMillis.toString())
        )
        val out = mutableListOf<Order>()
        while (c.moveToNext()) out.add(readOrderRow(c))
        c.close()
        out
    }

    /*
     * Lists the payment rows recorded against one order, ordered by ascending id, mapping each to a
     * Payment.
     */
    open suspend fun getPayments(orderId: String): List<Payment> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Payment>()
        val c = db.rawQuery(
            "SELECT order_id, method, amount, cash_received, tip, created_at, paid_by " +
                "FROM payments WHERE order_id = ? ORDER BY id",
            arrayOf(orderId)
        )
        // A null method or paid_by becomes an empty string, while amount, cash_received and tip go
        // through money.
        while (c.moveToNext()) {
            out.add(
                Payment(
                    orderId = c.getString(0),
                    method = c.getString(1) ?: "",
                    amount = money(c, 2),
                    cashReceived = money(c, 3),
                    tip = money(c, 4),
                    createdAt = c.getLong(5),
                    paidBy = c.getString(6) ?: ""
                )
            )
        }
        // An order with no payments yields an empty list.
        c.close()
        out
    }

    /*
     * Inserts each imported order with its items and payments inside one transaction, counting only
     * those the insert helper accepted.
     */
    open suspend fun importOrdersBatch(batch: List<PosRepository.ImportedOrder>): Int {
        // An empty batch returns zero before the write check or any transaction.
        if (batch.isEmpty()) return 0
        assertMoneyWritable()
        var n = 0
        db.beginTransaction()
        try {
            for (one in batch) {
                if (insertImportedOrderLocked(one.order, one.items, one.payments)) n++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return n
    }

    /*
     * Scans every user row and returns the first user whose stored hash verifies the PIN, or null when
     * none match.
     */
    open suspend fun loginByPin(pin: String): User? {
        var u: User? = null
        val c = db.rawQuery("SELECT username, pin_hash, role, display_name FROM users", null)
        while (c.moveToNext()) {
            val hash = c.getString(1)
            if (Security.verify(pin, hash)) {
                // The display name falls back to the username when the column is null.
                u = User(c.getString(0), hash, Role.fromName(c.getString(2)), c.getString(3) ?: c.getString(0))
                break
            }
        }
        c.close()
        return u
    }

    /*
     * Returns the latest order created_at, or null when no orders exist, because MAX then yields a
     * single NULL row.
     */
    open suspend fun maxOrderCreatedAt(): Long? {
        val c = db.rawQuery("SELECT MAX(created_at) FROM orders", null)
        val max = if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        c.close()
        return max
    }

    /*
     * Moves a table's open tickets onto another table in one transaction, either by reassigning them
     * or by folding them into the target's oldest open ticket, then marks the source free and the
     * target occupied.
     */
    open suspend fun mergeTables(sourceTable: String, targetTable: String, mergeTicketsIntoSingleOrder: Boolean) {
        wdb.beginTransaction()
        try {
            if (!mergeTicketsIntoSingleOrder) {
                val cv = ContentValues().apply { put("table_name", targetTable) }
                // Reassign mode: every unpaid, unvoided ticket on the source table keeps its items and
                // only changes its table.
                wdb.update("orders", cv, "table_name = ? AND paid = 0 AND voided = 0", arrayOf(sourceTable))
            } else {
                var targetOrderId: String? = null
                // The oldest open ticket on the target table becomes the one that absorbs the source
                // tickets.
                wdb.rawQuery("SELECT id FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0 ORDER BY created_at ASC LIMIT 1", arrayOf(targetTable)).use { c ->
                    if (c.moveToFirst()) targetOrderId = c.getString(0)
                }
                val fromOrders = ArrayList<String>()
                wdb.rawQuery("SELECT id FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0", arrayOf(sourceTable)).use { c ->
                    while (c.moveToNext()) fromOrders.add(c.getString(0))
                }
                if (targetOrderId == null || fromOrders.isEmpty()) {
                    // No target ticket yet, or nothing to merge: safely move the active ticket(s) over.
                    val cv = ContentValues().apply { put("table_name", targetTable) }
                    wdb.update("orders", cv, "table_name = ? AND paid = 0 AND voided = 0", arrayOf(sourceTable))
                } else {
                    for (srcId in fromOrders) {
                        if (srcId == targetOrderId) continue
                        // The total is raised by the source's line sum before its items move; in the
                        // reverse order the subquery would find no items and add zero.
                        wdb.execSQL("UPDATE orders SET total = total + (SELECT COALESCE(SUM(price*qty),0) FROM order_items WHERE order_id = ?) WHERE id = ?", arrayOf(srcId, targetOrderId!!))
                        wdb.execSQL("UPDATE order_items SET order_id = ? WHERE order_id = ?", arrayOf(targetOrderId!!, srcId))
                        wdb.delete("orders", "id = ?", arrayOf(srcId))
                    }
                }
            }
            setTableStatusLocked(sourceTable, "free")
            setTableStatusLocked(targetTable, "occupied")
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    /*
     * Folds the source tickets into a target ticket in one transaction, moving their items and adding
     * their line totals. It then frees any source table that is left with no open ticket.
     */
    open suspend fun mergeTickets(sourceIds: List<String>, targetOrderId: String) {
        db.beginTransaction()
        try {
            val touchedTables = LinkedHashSet<String>()
            for (srcId in sourceIds) {
                // Skipping the target keeps it from adding its own sum and then deleting itself.
                if (srcId == targetOrderId) continue
                db.rawQuery("SELECT table_name FROM orders WHERE id = ?", arrayOf(srcId)).use { c ->
                    if (c.moveToFirst()) {
                        val t = c.getString(0)
                        // Table names are read before the source row is deleted. Null or blank names
                        // are ignored, and duplicates collapse in the set.
                        if (!t.isNullOrBlank()) touchedTables += t
                    }
                }
                // Move line items and add this order's total to the target ticket.
                wdb.execSQL("UPDATE orders SET total = total + (SELECT COALESCE(SUM(price*qty),0) FROM order_items WHERE order_id = ?) WHERE id = ?", arrayOf(srcId, targetOrderId))
                wdb.execSQL("UPDATE order_items SET order_id = ? WHERE order_id = ?", arrayOf(targetOrderId, srcId))
                wdb.delete("orders", "id = ?", arrayOf(srcId))
            }
            // Free any tables whose last open ticket was just merged away.
            for (table in touchedTables) {
                val remaining = db.rawQuery("SELECT COUNT(*) FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0", arrayOf(table)).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
                if (remaining == 0) setTableStatusLocked(table, "free")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /*
     * Builds local-day bounds with Calendar and reads every order id created in that range. It parses
     * those ids in one pass, choosing the rule by whether the sanitized tablet number is empty.
     */
    /**
     * 当日の次の注文 serial を返す。
     *
     * **端末番号があるとき**: `ORD-<端末番号>-<数字>` の行だけを見て、その最大値 + 1。
     *
     * **端末番号が空欄**: 端末サフィックスなしの `ORD-<数字>` 行の件数 + 1。
     */
    open suspend fun nextOrderSeq(tabletNo: String): Int {
        val dev = sanitizeMachineNo(tabletNo)
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val dayStart = cal.timeInMillis
        val nextDayCal = cal.clone() as Calendar
        // Adding one calendar day, rather than a fixed 24 hours, puts the end at the next local
        // midnight even on daylight-saving days.
        nextDayCal.add(Calendar.DAY_OF_YEAR, 1)
        val dayEnd = nextDayCal.timeInMillis
        val c = db.rawQuery(
            "SELECT id FROM orders WHERE created_at>=? AND created_at<?",
            arrayOf(dayStart.toString(), dayEnd.toString()),
        )
        var max = 0
        var legacyCount = 0
        while (c.moveToNext()) {
            val id = c.getString(0) ?: continue
            if (dev.isNotEmpty()) {
                val prefix = "ORD-$dev-"
                if (id.startsWith(prefix)) {
                    // Example: with the prefix ORD-3-, the id ORD-3-12 yields 12; a suffix that is not
                    // numeric is skipped.
                    val n = id.substring(prefix.length).toIntOrNull() ?: continue
                    if (n > max) max = n
                }
            } else {
                if (!id.startsWith("ORD-")) continue
                val rest = id.substring(4)
                // ORD-3-12 leaves 3-12 here, which fails the digit check, so ids with a device segment
                // are not counted.
                if (rest.all { it.isDigit() }) legacyCount++
            }
        }
        c.close()
        return if (dev.isNotEmpty()) max + 1 else legacyCount + 1
    }

    /*
     * Deletes a paid order with its items and payments inside one transaction, first returning stock
     * when the order still counts as a sale. The paid check, the stock query and the deletes run in
     * that order under the same transaction, so a failure in any step rolls all of them back.
     */
    /**
     * Removes a paid order entirely, including its items and any payment
     * records, in a single DB transaction. Returns the number of orders
     * deleted (0 or 1).
     *
     * If the order isn't paid yet, or doesn't exist, this is a no-op.
     */
    open suspend fun deletePaidOrder(orderId: String): Int = withContext(Dispatchers.IO) {
        db.beginTransaction()
        try {
            val paid = db.rawQuery(
                "SELECT COUNT(*) FROM orders WHERE id = ? AND paid = 1",
                arrayOf(orderId)
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back, and nothing
            // has been written yet.
            if (paid == 0) return@withContext 0
            // If the order was neither refunded nor voided, give back the stock it took.
            val counted = db.rawQuery(
                "SELECT COUNT(*) FROM orders WHERE id = ? AND paid = 1 AND refunded = 0 AND voided = 0",
                arrayOf(orderId)
            ).use { c -> c.moveToFirst() && c.getInt(0) > 0 }
            // Builds one pair per menu item with its summed quantity: rows A×2 and A×3 become (A, 5),
            // and rows with an empty item ID are left out.
            val adjustments = buildList {
                db.rawQuery(
                    "SELECT menu_item_id, SUM(qty) FROM order_items WHERE order_id = ? AND menu_item_id <> '' GROUP BY menu_item_id",
                    arrayOf(orderId)
                ).use { c ->
                    while (c.moveToNext()) add(c.getString(0) to c.getInt(1))
                }
            }
            if (counted) applyStockAdjustmentsLocked(adjustments)
            // Wipe payments and items, then the order itself.
            wdb.delete("payments", "order_id = ?", arrayOf(orderId))
            wdb.delete("order_items", "order_id = ?", arrayOf(orderId))
            val n = wdb.delete("orders", "id = ? AND paid = 1", arrayOf(orderId))
            db.setTransactionSuccessful()
            n
        } finally {
            db.endTransaction()
        }
    }

    /*
     * Deletes a section by name only when no table row names it, checking the tables count before the
     * delete.
     */
    /**
     * Deletes a section if no tables still reference it. We return false (and
     * touch nothing) if any tables are still assigned.
     * @return true if the section was deleted, false if it had tables or didn't exist.
     */
    open suspend fun deleteSection(name: String): Boolean = withContext(Dispatchers.IO) {
        val inUse = db.rawQuery(
            "SELECT COUNT(*) FROM tables WHERE section = ?", arrayOf(name)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Two tables in section Patio give inUse 2, so Patio stays and false is returned.
        if (inUse > 0) return@withContext false
        db.delete("sections", "name = ?", arrayOf(name)) > 0
    }

    /*
     * Removes one timecards row by ID, passing the ID as a string argument and reporting whether any
     * row matched.
     */
    /** Deletes a time card by its row ID. Returns true if a row was removed. */
    open suspend fun deleteTimecard(id: Long): Boolean = withContext(Dispatchers.IO) {
        wdb.delete("timecards", "id = ?", arrayOf(id.toString())) > 0
    }

    /*
     * Deletes a user unless the name is owner or the account is the only one with the OWNER role,
     * counting owners and reading the target's role before deleting.
     */
    /** Deletes a user account by username. Returns true if a row was removed.
     *
     *  Safety rules:
     *    - The reserved 'owner' login can never be deleted.
     *    - The last remaining OWNER-role account can never be deleted.
     */
    open suspend fun deleteUser(username: String): Boolean = withContext(Dispatchers.IO) {
        if (username == "owner") return@withContext false
        val ownerCount = db.rawQuery(
            "SELECT COUNT(*) FROM users WHERE role = ?", arrayOf("OWNER")
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        val role = db.rawQuery(
            "SELECT role FROM users WHERE username = ?", arrayOf(username)
        ).use { c -> if (c.moveToFirst()) c.getString(0) else "" }
        // An unknown user reads as role "" and passes this check, and the delete then matches nothing
        // and returns false.
        if (role == "OWNER" && ownerCount <= 1) return@withContext false
        db.delete("users", "username = ?", arrayOf(username)) > 0
    }

    /*
     * Rewrites one tables row in place, reading its status first and writing it back with the new
     * name, seats and section.
     */
    /**
     * Renames a table and sets its seat count and section, updating the row
     * in place and keeping its current status.
     */
    open suspend fun editTable(oldName: String, newName: String, seats: Int, section: String) {
        withContext(Dispatchers.IO) {
            // The status read and the update share one transaction, so both work on the same row.
            db.beginTransaction()
            try {
                // Keep whatever status the table already has; "free" if it isn't found.
                val existingStatus = db.rawQuery(
                    "SELECT status FROM tables WHERE name = ?", arrayOf(oldName)
                ).use { c -> if (c.moveToFirst()) c.getString(0) else "free" }
                val cv = ContentValues().apply {
                    put("name", newName)
                    put("seats", seats)
                    put("status", existingStatus)
                    put("section", section)
                }
                // If no row has oldName, zero rows change and the "free" default is never stored.
                db.update("tables", cv, "name = ?", arrayOf(oldName))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /*
     * Adds missing category names with increasing ord values after the current maximum, inside one
     * transaction, and returns the names it added in input order.
     */
    /**
     * Ensures every name is present in the `categories` table, creating any that
     * are missing. Existing names are left untouched (their position/order is
     * preserved). Returns the names that were newly created.
     */
    open suspend fun ensureCategories(names: List<String>): List<String> = withContext(Dispatchers.IO) {
        // [" Soup", "Soup", ""] becomes ["Soup"], because blank and repeated names are dropped before
        // any query.
        val wanted = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (wanted.isEmpty()) return@withContext emptyList()
        val created = mutableListOf<String>()
        db.beginTransaction()
        try {
            val existing = mutableSetOf<String>()
            db.rawQuery("SELECT name FROM categories", null).use { c ->
                while (c.moveToNext()) existing.add(c.getString(0))
            }
            // An empty table gives MAX null and COALESCE -1, so the first new name gets ord 0; with a
            // maximum of 4 it gets 5.
            var nextOrder = db.rawQuery("SELECT COALESCE(MAX(ord), -1) FROM categories", null)
                .use { c -> if (c.moveToFirst()) c.getInt(0) + 1 else 0 }
            for (n in wanted) {
                if (n in existing) continue
                db.insertWithOnConflict("categories", null, ContentValues().apply {
                    put("name", n); put("ord", nextOrder)
                }, SQLiteDatabase.CONFLICT_IGNORE)
                existing.add(n); created.add(n); nextOrder++
            }
            db.setTransactionSuccessful()
            created
        } finally { db.endTransaction() }
    }

    /*
     * Fetches one coupon by trimmed, uppercased code, keeping only active rows in SQL.
     */
    /** Looks up an active coupon by code. Returns null if the code is unknown
     *  or the coupon has been deactivated. */
    open suspend fun findCoupon(code: String): Coupon? = withContext(Dispatchers.IO) {
        db.rawQuery(
            "SELECT code, discount_type, value, active FROM coupons WHERE code = ? AND active = 1",
            arrayOf(code.trim().uppercase())
        ).use { c ->
            if (c.moveToFirst()) Coupon(c.getString(0), c.getString(1) ?: "percent", c.getDouble(2), c.getInt(3) == 1)
            else null
        }
    }

    /*
     * Maps the menu_items row matching a trimmed barcode to a MenuItem, reading columns by position in
     * the SELECT order.
     */
    /**
     * Looks up a menu item by its barcode. Returns null if the code is empty
     * or there is no match.
     */
    open suspend fun findItemByBarcode(code: String): MenuItem? = withContext(Dispatchers.IO) {
        val normalized = code.trim()
        // A blank scan returns null without querying, so it never matches a row whose stored barcode
        // is empty.
        if (normalized.isEmpty()) return@withContext null
        // Empty image and color become null, while null barcode and description become empty strings;
        // if several rows share a barcode, the first one returned is used.
        db.rawQuery(
            "SELECT id, name, price, category, available, image, color, barcode, " +
                    "stock, low_stock, publish_online, description FROM menu_items WHERE barcode = ?",
            arrayOf(normalized)
        ).use { c ->
            if (!c.moveToFirst()) null
            else MenuItem(
                id = c.getString(0),
                name = c.getString(1),
                price = money(c, 2),
                category = c.getString(3),
                available = c.getInt(4) == 1,
                imagePath = c.getString(5)?.ifEmpty { null },
                color = c.getString(6)?.ifEmpty { null },
                barcode = c.getString(7) ?: "",
                stock = c.getInt(8),
                lowStock = c.getInt(9),
                publishOnline = c.getInt(10) == 1,
                description = c.getString(11) ?: "",
            )
        }
    }

    /*
     * Loads every payment row for a set of order ids and groups them into a map keyed by order id. It
     * runs one IN query per chunk of ids and appends each row to its order's list.
     */
    open suspend fun getPaymentsForOrders(orderIds: List<String>): Map<String, List<Payment>> {
        // Empty input returns an empty map without touching the database.
        if (orderIds.isEmpty()) return emptyMap()
        val result = mutableMapOf<String, MutableList<Payment>>()
        // Query in chunks so the number of bound parameters stays within SQLite's limit
        orderIds.distinct().chunked(400).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            // Duplicates are dropped before chunking. For example, 1000 distinct ids run three queries
            // with 400, 400 and 200 placeholders.
            val c = db.rawQuery(
                "SELECT order_id, method, amount, cash_received, tip, created_at, paid_by FROM payments WHERE order_id IN ($placeholders) ORDER BY id",
                chunk.toTypedArray()
            )
            while (c.moveToNext()) {
                val payment = Payment(
                    orderId = c.getString(0) ?: "",
                    method = c.getString(1) ?: "",
                    amount = money(c, 2),
                    cashReceived = money(c, 3),
                    tip = money(c, 4),
                    createdAt = c.getLong(5),
                    paidBy = c.getString(6) ?: ""
                )
                // Orders with no payments get no key, so callers must read a missing key as no
                // payments. Within each list, rows keep id order.
                result.getOrPut(payment.orderId) { mutableListOf() }.add(payment)
            }
            c.close()
        }
        return result
    }

    /*
     * Returns all section names, ordered by ord and then alphabetically among equal ord values.
     */
    open suspend fun getSections(): List<String> {
        val result = mutableListOf<String>()
        val c = db.rawQuery("SELECT name FROM sections ORDER BY ord, name", null)
        while (c.moveToNext()) {
            result.add(c.getString(0))
        }
        c.close()
        return result
    }

    /*
     * Lists every table as a RestaurantTable, sorted within each section.
     */
    open suspend fun getTables(): List<RestaurantTable> {
        val result = mutableListOf<RestaurantTable>()
        // CAST puts numeric names in number order (2 before 10). Non-numeric names cast to 0 and then
        // sort as text.
        val c = db.rawQuery(
            "SELECT name, seats, status, section FROM tables ORDER BY section, CAST(name AS INTEGER), name", null
        )
        while (c.moveToNext()) {
            val name = c.getString(0)
            val seats = c.getInt(1)
            val status = c.getString(2)
            // A null section becomes Ungrouped.
            val section = c.getString(3) ?: "Ungrouped"
            result.add(RestaurantTable(name, seats, status, section))
        }
        c.close()
        return result
    }

    /*
     * Reads timecards newest first, optionally filtered by clock-in range and user id. The WHERE parts
     * and their arguments are built side by side, so each ? lines up with its value.
     */
    open suspend fun getTimecards(
        start: Long? = null,
        end: Long? = null,
        userId: String? = null
    ): List<Timecard> {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (start != null) { where.add("clock_in >= ?"); args.add(start.toString()) }
        // Both bounds are inclusive and both test clock_in, so a shift that clocks in before start is
        // excluded even if it ends inside the range.
        if (end != null) { where.add("clock_in <= ?"); args.add(end.toString()) }
        // A blank userId is treated like null and adds no filter.
        if (!userId.isNullOrBlank()) { where.add("user_id = ?"); args.add(userId) }
        val sql = "SELECT id, user_id, user_name, clock_in, clock_out, notes FROM timecards ${if (where.isNotEmpty()) "WHERE " + where.joinToString(" AND ") else ""} ORDER BY clock_in DESC"
        // With no filters the args array is null, matching a query with no placeholders.
        val c = db.rawQuery(sql, args.takeIf { it.isNotEmpty() }?.toTypedArray())
        val list = mutableListOf<Timecard>()
        while (c.moveToNext()) {
            // A NULL clock_out reads as 0 through Cursor.getLong.
            list.add(
                Timecard(
                    id = c.getLong(0),
                    userId = c.getString(1) ?: "",
                    userName = c.getString(2) ?: "",
                    clockIn = c.getLong(3),
                    clockOut = c.getLong(4),
                    notes = c.getString(5) ?: ""
                )
            )
        }
        c.close()
        return list
    }

    /*
     * Fetches the most recent finished orders (paid, refunded or voided), newest first. It can keep
     * only those created at or after startMillis, and it maps each row through readOrderRow.
     */
    open suspend fun getTransactionHistory(
        startMillis: Long? = null,
        limit: Int
    ): List<Order> {
        val result = mutableListOf<Order>()
        // Clamps the row count, so 0 becomes 1 and 5000 becomes 1000.
        val safeLimit = limit.coerceIn(1, 1000)

        val whereClause = buildString {
            append("(paid = 1 OR refunded = 1 OR voided = 1)")
            if (startMillis != null) {
                append(" AND created_at >= ?")
            }
        }
        // Arguments must follow placeholder order: the created_at bound comes first, and the LIMIT
        // value is always bound last.
        val args = if (startMillis != null) {
            arrayOf(startMillis.toString(), safeLimit.toString())
        } else {
            arrayOf(safeLimit.toString())
        }
        val c = db.rawQuery(
            "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, change, saved_by, paid_by, customer_name, customer_phone, customer_address, split_group, voided, voided_by, discount, coupon_code, void_reason FROM orders WHERE $whereClause ORDER BY created_at DESC LIMIT ?",
            args
        )
        while (c.moveToNext()) result.add(readOrderRow(c))
        c.close()
        return result
    }

    /*
     * Looks up one user by exact username, returning null when no row matches.
     */
    open suspend fun getUser(username: String): User? {
        val c = db.rawQuery(
            "SELECT username, pin_hash, role, display_name FROM users WHERE username = ?",
            arrayOf(username)
        )
        val user = if (c.moveToFirst()) {
            // A null display name falls back to the username.
            User(
                username = c.getString(0),
                pinHash = c.getString(1),
                role = Role.fromName(c.getString(2)),
                displayName = c.getString(3) ?: c.getString(0)
            )
        } else null
        c.close()
        return user
    }

    /*
     * Loads all users sorted by username, mapping each row the same way getUser does, including the
     * username fallback for a null display name.
     */
    open suspend fun getUsers(): List<User> {
        val result = mutableListOf<User>()
        val c = db.rawQuery("SELECT username, pin_hash, role, display_name FROM users ORDER BY username", null)
        while (c.moveToNext()) {
            result.add(
                User(c.getString(0), c.getString(1), Role.fromName(c.getString(2)), c.getString(3) ?: c.getString(0))
            )
        }
        c.close()
        return result
    }

    /*
     * Reports whether any user row exists, treating an absent count row as zero.
     */
    open suspend fun hasUsers(): Boolean {
        val c = db.rawQuery("SELECT COUNT(*) FROM users", null)
        val count = if (c.moveToFirst()) c.getInt(0) else 0
        c.close()
        return (count > 0).also { _usersExist.value = it }
    }

    /*
     * Loads the line items of many orders at once and groups them by order id. Ids are de-duplicated
     * and split into chunks, and each chunk runs one IN query. Each row is appended to its order's
     * list in an insertion-ordered map, which is returned.
     */
    open suspend fun getItemsForOrders(orderIds: List<String>): Map<String, List<OrderItem>> = withContext(Dispatchers.IO) {
        // An empty list would produce an invalid "IN ()" clause, so it returns early; orders with no
        // items are likewise absent from the result.
        if (orderIds.isEmpty()) return@withContext emptyMap()
        val out = linkedMapOf<String, MutableList<OrderItem>>()
        val distinctIds = orderIds.distinct()
        // Queried in chunks to stay below SQLite's bound-parameter limit.
        for (chunk in distinctIds.chunked(400)) {
            val placeholders = chunk.joinToString(",") { "?" }
            val cursor = db.rawQuery(
                "SELECT order_id, item_name, price, qty, discount_pct, comped, modifiers, menu_item_id, line_id, kitchen_done, COALESCE(seat_number, 0), COALESCE(course_number, 1), COALESCE(comp_reason, '') FROM order_items WHERE order_id IN ($placeholders) ORDER BY line_id",
                chunk.toTypedArray()
            )
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                val item = OrderItem(
                    orderId,
                    cursor.getString(1).orEmpty(),
                    cursor.money(2),
                    cursor.getInt(3),
                    cursor.getDouble(4),
                    cursor.getInt(5) == 1,
                    cursor.getString(6).orEmpty(),
                    cursor.getString(7).orEmpty(),
                    cursor.getLong(8),
                    cursor.getInt(9) == 1,
                    cursor.getInt(10),
                    cursor.getInt(11),
                    if (cursor.columnCount > 12) cursor.getString(12).orEmpty() else ""
                )
                out.getOrPut(orderId) { mutableListOf() }.add(item)
            }
            cursor.close()
        }
        out
    }

    /*
     * Builds the kitchen queue from unpaid, unvoided orders plus orders whose online_orders status is
     * not done or void. These are merged without duplicates, sorted by creation time, and each is
     * paired with its items.
     */
    open suspend fun getKitchenTickets(): List<KitchenTicket> = withContext(Dispatchers.IO) {
        val orders = mutableListOf<Order>()
        val seen = hashSetOf<String>()
        // Kitchen queue holds the open orders plus orders still active in online_orders.
        val cursor = db.rawQuery(
            "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, change, saved_by, paid_by, customer_name, customer_phone, customer_address, split_group, voided, voided_by, discount, coupon_code, void_reason FROM orders WHERE paid = 0 AND voided = 0",
            null
        )
        while (cursor.moveToNext()) {
            val o = cursor.readOrderRow()
            // The seen set keeps an order that matches both queries only once, taken from this first
            // query.
            if (seen.add(o.id)) orders.add(o)
        }
        cursor.close()

        // This query has no paid filter, so a paid online order stays queued until its status becomes
        // done or void; its column list matches the first query so readOrderRow reads both alike.
        val onlineCursor = db.rawQuery(
            "SELECT o.id, o.table_name, o.total, o.created_at, o.paid, o.refunded, o.refunded_by, o.order_type, o.tax_pct, o.gratuity_pct, o.tip_pct, o.guests, o.payment_method, o.change, o.saved_by, o.paid_by, o.customer_name, o.customer_phone, o.customer_address, o.split_group, o.voided, o.voided_by, o.discount, o.coupon_code, o.void_reason FROM orders o JOIN online_orders n ON n.no = o.id WHERE o.voided = 0 AND n.status NOT IN ('done', 'void')",
            null
        )
        while (onlineCursor.moveToNext()) {
            val o = onlineCursor.readOrderRow()
            if (seen.add(o.id)) orders.add(o)
        }
        onlineCursor.close()

        orders.sortBy { it.createdAt }
        orders.map { KitchenTicket(it, getItemsForOrderInternal(it.id)) }
    }

    /*
     * Returns the full menu, unavailable items included, ordered by category and then by name.
     */
    // ---------- Menu ----------
    open suspend fun getMenu(): List<MenuItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<MenuItem>()
        val c = db.rawQuery("SELECT id, name, price, category, available, image, color, barcode, stock, low_stock, publish_online, description FROM menu_items ORDER BY category, name", null)
        // Empty image and color strings become null, while a null barcode or description becomes an
        // empty string.
        while (c.moveToNext()) list.add(
            MenuItem(
                c.getString(0), c.getString(1), c.money(2), c.getString(3), c.getInt(4) == 1,
                c.getString(5)?.takeIf { it.isNotEmpty() }, c.getString(6)?.takeIf { it.isNotEmpty() },
                c.getString(7).orEmpty(), c.getInt(8), c.getInt(9), c.getInt(10) == 1, c.getString(11).orEmpty()
            )
        )
        c.close()
        // An empty menu_items table gives an empty list.
        list
    }

    /*
     * Returns only the available items of one category, ordered by name; an unknown category gives an
     * empty list.
     */
    open suspend fun getMenuByCategory(category: String): List<MenuItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<MenuItem>()
        // Columns are in the same order as in getMenu, so the MenuItem mapping below matches it
        // position for position and both must change together.
        val c = db.rawQuery("SELECT id, name, price, category, available, image, color, barcode, stock, low_stock, publish_online, description FROM menu_items WHERE category = ? AND available = 1 ORDER BY name", arrayOf(category))
        while (c.moveToNext()) list.add(
            MenuItem(
                c.getString(0), c.getString(1), c.money(2), c.getString(3), c.getInt(4) == 1,
                c.getString(5)?.takeIf { it.isNotEmpty() }, c.getString(6)?.takeIf { it.isNotEmpty() },
                c.getString(7).orEmpty(), c.getInt(8), c.getInt(9), c.getInt(10) == 1, c.getString(11).orEmpty()
            )
        )
        c.close()
        list
    }

    /*
     * Totals paid, unrefunded, unvoided orders created in a time range, grouped by payment method.
     * Payment rows are summed first. Paid orders with no payment rows are then folded in under their
     * own payment_method, either merged into an existing entry or added as a new one, and the list is
     * re-sorted by amount.
     */
    open suspend fun getMethodTotals(startMillis: Long, endMillis: Long): List<MethodTotal> = withContext(Dispatchers.IO) {
        val list = mutableListOf<MethodTotal>()
        // COUNT(DISTINCT) keeps an order split over several payment rows from counting twice; BETWEEN
        // includes both ends.
        val c = db.rawQuery(
            """SELECT pm.method, COALESCE(SUM(pm.amount), 0), COUNT(DISTINCT pm.order_id)
                   FROM payments pm
                   JOIN orders o ON o.id = pm.order_id
                   WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ?
                   GROUP BY pm.method ORDER BY 2 DESC""",
            arrayOf(startMillis.toString(), endMillis.toString())
        )
        while (c.moveToNext()) list.add(MethodTotal(c.getString(0), c.money(1), c.getInt(2)))
        c.close()

        // Paid orders without payment rows count under their own payment_method.
        val fallback = db.rawQuery(
            """SELECT o.payment_method, COALESCE(SUM(o.total), 0), COUNT(*)
                   FROM orders o
                   WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ?
                     AND o.payment_method <> '' AND NOT EXISTS (SELECT 1 FROM payments pm WHERE pm.order_id = o.id)
                   GROUP BY o.payment_method ORDER BY 2 DESC""",
            arrayOf(startMillis.toString(), endMillis.toString())
        )
        while (fallback.moveToNext()) {
            val method = fallback.getString(0)
            val existingIndex = list.indexOfFirst { it.method == method }
            if (existingIndex >= 0) {
                val existing = list[existingIndex]
                val fallbackAmount = fallback.money(1)
                // The sum is NaN when the money migration failed or either amount is NaN.
                val amount = if (!PosDatabase.moneyMigrationFailed && !existing.amount.isNaN() && !fallbackAmount.isNaN()) existing.amount + fallbackAmount else Double.NaN
                list[existingIndex] = existing.copy(amount = amount, orders = existing.orders + fallback.getInt(2))
            } else {
                // The '<>' filter also drops NULL methods, so method is non-null here.
                list.add(MethodTotal(method!!, fallback.money(1), fallback.getInt(2)))
            }
        }
        fallback.close()
        // Re-sorting is needed because merges and appends break the query order; Double comparison
        // puts NaN amounts first.
        list.sortedByDescending { it.amount }
    }

    /*
     * Lists the modifier group ids linked to a menu item, ordered by group name; links to missing
     * groups are dropped by the join, and no links give an empty list.
     */
    open suspend fun getModifierGroupIdsForItem(itemId: String): List<String> = withContext(Dispatchers.IO) {
        val groupIds = mutableListOf<String>()
        val c = db.rawQuery(
            "SELECT mg.id FROM menu_modifiers mm JOIN modifier_groups mg ON mg.id = mm.group_id WHERE mm.item_id = ? ORDER BY mg.name",
            arrayOf(itemId)
        )
        while (c.moveToNext()) groupIds.add(c.getString(0))
        c.close()
        groupIds
    }

    /*
     * Scans every online order whose created_at falls in the inclusive window from fromMillis to
     * toMillis and folds the rows into one OnlineStats tally. use closes the cursor after the loop,
     * and an empty window yields all zero counts and sums.
     */
    /** Date-range counts/revenue for online orders (by created_at). */
    open suspend fun onlineStats(fromMillis: Long, toMillis: Long): PosRepository.OnlineStats =
        db.rawQuery(
            "SELECT status, pickup, total, cash_collected, needs_review FROM online_orders " +
                "WHERE created_at BETWEEN ? AND ?",
            arrayOf(fromMillis.toString(), toMillis.toString()),
        ).use { c ->
            var total = 0; var printed = 0; var done = 0; var failed = 0
            var pickup = 0; var delivery = 0; var revenue = 0.0; var online = 0.0; var cash = 0.0; var review = 0
            while (c.moveToNext()) {
                val status = c.getString(0)
                val isPickup = c.getInt(1) == 1
                val tot = money(c, 2)
                total++
                if (isPickup) pickup++ else delivery++
                if (status == "printed" || status == "done") { printed++; revenue += tot; online += tot; cash += money(c, 3) }
                if (status == "done") done++
                if (status == "failed") failed++
                if (c.getInt(4) == 1) review++
            }
            PosRepository.OnlineStats(total, printed, done, failed, delivery, pickup,
                roundMoney(revenue), roundMoney(online), roundMoney(cash), review)
        }

    /*
     * Inserts one open drawer shift row and returns a DrawerShift built from the same values, so the
     * caller gets the new row id without reading it back.
     */
    /** Open a drawer shift with the starting cash. */
    open suspend fun openShift(openedBy: String, startingCash: Double, notes: String): DrawerShift {
        val now = System.currentTimeMillis()
        val id = wdb.insert("drawer_shifts", null, ContentValues().apply {
            put("opened_at", now); put("closed_at", 0L); put("opened_by", openedBy); put("closed_by", "")
            put("starting_cash", Money.toCents(startingCash)); put("actual_cash", 0L); put("expected_cash", 0L)
            put("notes", notes); put("status", "open")
        })
        return DrawerShift(id, now, 0, openedBy, "", startingCash, 0.0, 0.0, notes, "open").also { _currentShift.value = it; _shiftsVersion.value++ }
    }

    /*
     * Reads at most limit online orders, maps each row through rowOf, and keeps created_at descending
     * order.
     */
    /** Most recent online orders, newest first. */
    open suspend fun recentOnlineOrders(limit: Int): List<PosRepository.OnlineRow> {
        val rows = mutableListOf<PosRepository.OnlineRow>()
        db.rawQuery(
            "SELECT $ONLINE_COLS FROM online_orders ORDER BY created_at DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c -> while (c.moveToNext()) rows += rowOf(c) }
        return rows
    }

    /*
     * Appends one drawer transaction stamped with the current time and returns a DrawerTransaction
     * echoing the inputs. The returned amount keeps its Double form while the table stores cents.
     */
    /** Record a drawer transaction for a shift. */
    open suspend fun recordDrawerTransaction(shiftId: Long, type: String, amount: Double, reason: String, user: String): DrawerTransaction {
        val now = System.currentTimeMillis()
        val id = wdb.insert("drawer_transactions", null, ContentValues().apply {
            put("shift_id", shiftId); put("type", type); put("amount", Money.toCents(amount))
            put("reason", reason); put("user", user); put("created_at", now)
        })
        return DrawerTransaction(id, shiftId, type, amount, reason, user, now).also { _shiftsVersion.value++ }
    }

    /*
     * Turns a fetched online order into an unpaid order plus one item row per line, keyed by the order
     * number so a repeat of the same order writes nothing. The order header and its items are inserted
     * in one transaction, so a failure partway through leaves none of them.
     */
    /**
     * Record an online order as an unpaid order (pickup -> "To Go",
     * delivery -> "Delivery") together with its items.
     *
     * If an order with the same number already exists, nothing is written.
     */
    open suspend fun recordOnlineSale(o: OnlineOrderClient.Order) {
        assertMoneyWritable()
        val exists = db.rawQuery("SELECT 1 FROM orders WHERE id = ?", arrayOf(o.no))
            .use { it.moveToFirst() }
        if (exists) return  // already recorded

        db.beginTransaction()
        try {
            wdb.insert("orders", null, ContentValues().apply {
                put("id", o.no)
                put("table_name", if (o.pickup) "Online Pickup" else "Online Delivery")
                // Totals and item prices are stored as cents through Money.toCents, not as the Double
                // carried by the order.
                put("total", Money.toCents(o.total))
                put("created_at", System.currentTimeMillis())
                put("paid", 0)
                put("order_type", if (o.pickup) "To Go" else "Delivery")
                put("tax_pct", o.taxRate)
                put("tip_pct", 0.0)
                put("guests", 1)
                // A blank pay type falls back to Cash, so both an empty string and an all-space string
                // are stored as Cash.
                put("payment_method", o.payType.ifBlank { "Cash" })
                put("saved_by", "online")
                put("paid_by", "online")
                put("customer_name", o.customer)
                put("customer_phone", o.phone)
                put("customer_address", o.address)
                put("refunded_by", "")
            })
            wdb.insertWithOnConflict("online_orders", null, ContentValues().apply {
                put("no", o.no); put("created_at", System.currentTimeMillis()); put("status", "new"); put("payload", o.toJson().toString())
                put("pickup", if (o.pickup) 1 else 0); put("total", Money.toCents(o.total)); put("needs_review", if (o.needsManualReview) 1 else 0)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            for (item in o.items) {
                wdb.insert("order_items", null, ContentValues().apply {
                    put("order_id", o.no)
                    put("item_name", item.name)
                    put("price", Money.toCents(item.price))
                    put("qty", item.qty)
                })
            }
            // Without this call, endTransaction rolls back every insert above.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /*
     * Refunds an order in one transaction and returns refundOrderLocked's count. Its items go back to
     * stock with +1 only when that count shows a real state change.
     */
    /**
     * Refund/void as a single transaction, adding stock back only when the
     * refund state flip actually happened.
     */
    open suspend fun refundOrderWithStock(orderId: String, refundedBy: String, reason: String): Int {
        db.beginTransaction()
        val touched: Int
        try {
            touched = refundOrderLocked(orderId, refundedBy, reason)
            if (stateFlipSucceeded(touched)) applyStockForOrderLocked(orderId, +1)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return touched
    }

    /** Remove a table by name; returns the number of deleted rows. */
    open suspend fun removeTable(name: String): Int =
        db.delete("tables", "name = ?", arrayOf(name))

    /*
     * Renames a category and moves its menu items to the new name in one transaction. A blank or
     * unchanged name writes nothing and still returns true.
     */
    /** Rename and re-point items in one transaction. Returns false if the target name already exists. */
    open suspend fun renameCategory(old: String, new: String): Boolean {
        val newName = new.trim()
        if (newName.isBlank() || newName == old) return true
        // The lookup uses the trimmed name, so " Soups " collides with an existing Soups.
        db.rawQuery("SELECT name FROM categories WHERE name = ?", arrayOf(newName)).use {
            if (it.moveToFirst()) return false  // name already taken
        }
        db.beginTransaction()
        try {
            db.execSQL("UPDATE menu_items SET category = ? WHERE category = ?", arrayOf(newName, old))
            db.update("categories", ContentValues().apply { put("name", newName) }, "name = ?", arrayOf(old))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return true
    }

    /*
     * Records the customer from an online order, keyed by the phone after normalizePhone; phones under
     * 10 characters are skipped. A new phone gets a row with one order and zero points and spend. A
     * known phone keeps its stored name or address when the incoming value is blank.
     */
    open suspend fun upsertCustomerFromOnlineOrder(phoneRaw: String, name: String, address: String, at: Long): Unit {
        val phone = normalizePhone(phoneRaw)
        if (phone.length < 10) return
        val existing = db.rawQuery("SELECT 1 FROM customers WHERE phone = ?", arrayOf(phone)).use { it.moveToFirst() }
        if (!existing) {
            val cv = ContentValues().apply {
                put("phone", phone)
                put("name", name)
                put("address", address)
                put("last_used", at)
                put("orders_count", 1)
                put("points", 0)
                put("total_spent_cents", 0)
            }
            db.insert("customers", null, cv)
        } else {
            val cv = ContentValues().apply {
                if (name.isNotBlank()) put("name", name)
                if (address.isNotBlank()) put("address", address)
                // last_used is refreshed on every call, even when name and address are both blank.
                put("last_used", at)
            }
            db.update("customers", cv, "phone = ?", arrayOf(phone))
            // Count this order against the returning customer.
            db.execSQL(
                "UPDATE customers SET orders_count = COALESCE(orders_count, 0) + 1 WHERE phone = ?",
                arrayOf(phone)
            )
        }
    }

    /*
     * Writes a menu item by id, replacing any conflicting row, once assertMoneyWritable passes. Price
     * is stored as integer cents through Money.toCents, and the flags are stored as 1 or 0.
     */
    open suspend fun upsertMenuItem(item: MenuItem): Long {
        assertMoneyWritable()
        val cv = ContentValues().apply {
            put("id", item.id)
            put("name", item.name)
            put("price", Money.toCents(item.price))
            put("category", item.category)
            put("available", if (item.available) 1 else 0)
            put("publish_online", if (item.publishOnline) 1 else 0)
            put("image", item.imagePath)
            put("color", item.color)
            put("barcode", item.barcode)
            put("stock", item.stock)
            put("low_stock", item.lowStock)
            put("description", item.description)
        }
        // insertWithOnConflict returns the new row id, or -1 if the write fails.
        return wdb.insertWithOnConflict("menu_items", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    /*
     * Saves a modifier group by id, trimming its name and storing required as 1 or 0. Any conflicting
     * row is replaced, and the result is the row id or -1.
     */
    open suspend fun upsertModifierGroup(group: ModifierGroup): Long {
        val cv = ContentValues().apply {
            put("id", group.id)
            put("name", group.name.trim())
            put("min_select", group.minSelect)
            put("max_select", group.maxSelect)
            put("required", if (group.required) 1 else 0)
        }
        return wdb.insertWithOnConflict("modifier_groups", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    /*
     * Saves a modifier option under its group by id once assertMoneyWritable passes. The name is
     * trimmed, priceDelta is stored as cents, and any conflicting row is replaced.
     */
    open suspend fun upsertModifierOption(option: ModifierOption): Long {
        assertMoneyWritable()
        val cv = ContentValues().apply {
            put("id", option.id)
            put("group_id", option.groupId)
            put("name", option.name.trim())
            put("price_delta", Money.toCents(option.priceDelta))
        }
        return wdb.insertWithOnConflict("modifier_options", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    /*
     * Creates or replaces a user keyed by the trimmed username, storing only Security.hash of the PIN.
     * A blank display name falls back to the username.
     */
    open suspend fun upsertUser(username: String, pin: String, role: Role, displayName: String): Boolean {
        val uname = username.trim()
        if (uname.isBlank()) return false
        val cv = ContentValues().apply {
            put("username", uname)
            put("pin_hash", Security.hash(pin))
            put("role", role.name)
            put("display_name", displayName.ifBlank { uname })
        }
        // Gives true only when the returned row id is positive; a failed write returns -1 and so gives
        // false.
        return db.insertWithOnConflict("users", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) > 0
    }

    /*
     * Stores a user whose PIN hash is supplied directly, writing the same row as upsertUser without
     * hashing and replacing any user that conflicts.
     */
    /**
     * Stores a user whose PIN is already given as a hash.
     */
    open suspend fun upsertUserWithHash(username: String, pinHash: String, role: Role, displayName: String): Boolean {
        val uname = username.trim()
        val hash = pinHash.trim()
        // Reject blank or oversized hashes, and anything that is neither a
        // PBKDF2 string nor a 64-character legacy digest.
        if (uname.isBlank() || hash.isBlank() || hash.length > 512) return false
        // For example, a 64-character hash passes without the prefix, a 63-character one returns
        // false, and a pbkdf2: string of any length up to 512 passes.
        if (!hash.startsWith("pbkdf2:") && hash.length != 64) return false
        val cv = ContentValues().apply {
            put("username", uname)
            put("pin_hash", hash)
            put("role", role.name)
            // A blank display name falls back to the trimmed username.
            put("display_name", displayName.ifBlank { uname })
        }
        return db.insertWithOnConflict("users", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) > 0
    }

    /*
     * Voids an order and applies its stock with +1 in one transaction, but only if voidOrderLocked's
     * result shows the state flipped.
     */
    open suspend fun voidOrderWithStock(orderId: String, voidedBy: String, paid: Boolean = false, reason: String): Int {
        db.beginTransaction()
        return try {
            val result = voidOrderLocked(orderId, voidedBy, paid, reason)
            if (stateFlipSucceeded(result)) {
                applyStockForOrderLocked(orderId, +1)
            }
            db.setTransactionSuccessful()
            result
        } finally {
            // If anything throws before setTransactionSuccessful, endTransaction rolls back both
            // steps.
            db.endTransaction()
        }
    }

    /*
     * Renames a section by rewriting the section column of its tables, then the sections row itself.
     * Both updates run inside one transaction, so either both apply or neither does.
     */
    /** Rename a section, cascading the change to every table that belongs to it.
     *  Returns false (and does nothing) if [new] is already taken by another section;
     *  a blank name or renaming a section to its own name is a no-op returning true. */
    open suspend fun renameSection(old: String, new: String): Boolean {
            val newName = new.trim()
            if (newName.isBlank() || newName == old) return true
            // The uniqueness check uses the trimmed name and runs before the transaction opens; any
            // match returns false with nothing written.
            db.rawQuery("SELECT name FROM sections WHERE name = ?", arrayOf(newName)).use { if (it.moveToFirst()) return false }
            db.beginTransaction()
            try {
                db.execSQL("UPDATE tables SET section = ? WHERE section = ?", arrayOf(newName, old))
                db.update("sections", ContentValues().apply { put("name", newName) }, "name = ?", arrayOf(old))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return true
        }

    /*
     * Hands saving a customer straight to saveCustomerLocked, adding no logic of its own.
     */
    /** Save a customer. */
    open suspend fun saveCustomer(customer: Customer) {
        saveCustomerLocked(customer)
    }

    /*
     * Saves a timecard by updating the row with its id when that id is positive, and otherwise
     * inserting a new row; returns whether a row was written.
     */
    /** Save (insert or update) a timecard entry. */
    open suspend fun saveTimecard(timecard: Timecard): Boolean {
            val cv = ContentValues().apply {
                put("user_id", timecard.userId); put("user_name", timecard.userName)
                put("clock_in", timecard.clockIn); put("clock_out", timecard.clockOut); put("notes", timecard.notes)
            }
            // An update that matches no id returns false and does not fall back to an insert.
            return if (timecard.id > 0) wdb.update("timecards", cv, "id = ?", arrayOf(timecard.id.toString())) > 0
            else wdb.insert("timecards", null, cv) > 0
        }

    /*
     * Writes each category's zero-based list position into ord in one transaction, so [Drinks, Mains]
     * gives Drinks 0 and Mains 1; names absent from the list keep their old ord.
     */
    /** Reorder categories: [ordered] is the full category-name list in its new order. */
    open suspend fun setCategoryOrder(ordered: List<String>) {
            db.beginTransaction()
            try {
                ordered.forEachIndexed { i, name ->
                    db.execSQL("UPDATE categories SET ord = ? WHERE name = ?", arrayOf(i, name))
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }

    /*
     * Replaces an item's modifier mappings by deleting all of its menu_modifiers rows, then inserting
     * one row per group id in list order; an empty list just clears them.
     */
    /** Attach [groupIds] (in display order) to a menu item, replacing previous mappings. */
    open suspend fun setItemModifierGroups(itemId: String, groupIds: List<String>) {
            wdb.delete("menu_modifiers", "item_id = ?", arrayOf(itemId))
            groupIds.forEach { gid ->
                wdb.insert("menu_modifiers", null, ContentValues().apply {
                    put("item_id", itemId); put("group_id", gid)
                })
            }
        }

    /** Mark one order line finished (or not yet) on the kitchen display. */
    open suspend fun setKitchenLineDone(lineId: Long, done: Boolean): Int =
        db.update("order_items", ContentValues().apply { put("kitchen_done", if (done) 1 else 0) },
            "line_id = ?", arrayOf(lineId.toString()))

    /** Toggle an item's availability flag. Returns rows updated. */
    open suspend fun setMenuItemAvailable(id: String, available: Boolean): Int =
            db.update("menu_items", ContentValues().apply { put("available", if (available) 1 else 0) },
                "id = ?", arrayOf(id))

    /*
     * Writes publish_online as 1 or 0 for the menu item with the given id.
     */
    /** Flip the online-menu visibility flag. */
    open suspend fun setMenuItemPublished(id: String, publishOnline: Boolean) {
            db.execSQL("UPDATE menu_items SET publish_online = ? WHERE id = ?",
                arrayOf<Any>(if (publishOnline) 1 else 0, id))
        }

    /*
     * Updates an online order's status, error, print time, collected cash and sync flag in one
     * transaction. When the status is done, it also marks the POS order with the same id as paid by
     * cash.
     */
    /** Advance/refresh an online order's tablet-local status. status=done marks the
     *  linked POS order paid by cash in the same transaction, unless it is already
     *  paid, refunded or voided. */
    open suspend fun setOnlineOrderStatus(
            no: String, status: String, error: String? = null,
            cashCollected: Double? = null, synced: Boolean? = null
        ) {
            // The money-write check runs only when a cash amount will be stored.
            if (cashCollected != null) assertMoneyWritable()
            // The 0 is never stored, because the CASE below keeps the old printed_at unless the status
            // is printed.
            val printedAt = if (status == "printed") System.currentTimeMillis() else 0L
            db.beginTransaction()
            try {
                // COALESCE: null => keep the existing value; printed_at/synced only via their status/flag.
                wdb.execSQL("UPDATE online_orders SET status = ?, error = ?, printed_at = CASE WHEN ? = 'printed' THEN ? ELSE printed_at END, cash_collected = COALESCE(?, cash_collected), synced = COALESCE(?, synced) WHERE no = ?",
                    arrayOf<Any?>(status, error, status, printedAt,
                        cashCollected?.let(Money::toCents),
                        synced?.let { if (it) 1 else 0 }, no))
                if (status == "done") {
                    // The paid = 0 guard means a repeated done call leaves an already paid order
                    // untouched.
                    wdb.execSQL("UPDATE orders SET paid = 1, payment_method = 'Cash' WHERE id = ? AND paid = 0 AND refunded = 0 AND voided = 0",
                        arrayOf(no))
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }

    /** Change a table's status. */
    open suspend fun setTableStatus(name: String, status: String): Int =
            setTableStatusLocked(name, status)

    /*
     * Stores a role's enum name for a user, leaving the owner account unchanged.
     */
    open suspend fun updateUserRole(username: String, role: Role) = withContext(Dispatchers.IO) {
        // 硬编码超级管理员不可被改动
        if (username == "owner") return@withContext
        val values = ContentValues().apply { put("role", role.name) }
        // A username with no matching row updates nothing.
        db.update("users", values, "username = ?", arrayOf(username))
    }

    /*
     * Moves every open order at one table to another table, then marks the source free and the target
     * occupied, all in one transaction.
     */
    /** 转台：把未结单从 [fromTable] 转到 [toTable]，同步更新桌台占用状态（整桌）。 */
    open suspend fun transferTable(fromTable: String, toTable: String) = withContext(Dispatchers.IO) {
        wdb.beginTransaction()
        try {
            // Only orders with paid = 0 and voided = 0 move. Settled orders keep the old table name.
            wdb.update(
                "orders",
                ContentValues().apply { put("table_name", toTable) },
                "table_name = ? AND paid = 0 AND voided = 0",
                arrayOf(fromTable),
            )
            // The source table is freed even when no order matched.
            setTableStatusLocked(fromTable, "free")
            setTableStatusLocked(toTable, "occupied")
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    /*
     * Moves one order to a new table in a single transaction. It reads the order's current table,
     * rewrites it, and marks the new table occupied. The old table is freed only when no unpaid,
     * unvoided order remains there.
     */
    /**
     * 整单转台：把单张未结单从其当前桌台切到 [newTable]，并按需更新两桌的 occupied 状态。
     * 与 [transferTable] 的差别：本方法只搬动单张单，源桌下若还有别的未结单会保留 occupied。
     */
    open suspend fun transferTicket(orderId: String, newTable: String) =
        withContext(Dispatchers.IO) {
            wdb.beginTransaction()
            try {
                // This must be read before the update, because afterwards the row holds newTable. It
                // is null when orderId matches no row.
                val oldTable: String? = wdb.rawQuery(
                    "SELECT table_name FROM orders WHERE id = ?",
                    arrayOf(orderId),
                ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                wdb.update(
                    "orders",
                    ContentValues().apply { put("table_name", newTable) },
                    "id = ?",
                    arrayOf(orderId),
                )
                setTableStatusLocked(newTable, "occupied")
                // A blank or missing old table, or a move to the same table, skips the freeing check
                // entirely.
                if (!oldTable.isNullOrBlank() && oldTable != newTable) {
                    val stillOpen = wdb.rawQuery(
                        "SELECT COUNT(*) FROM orders WHERE table_name = ? AND paid = 0 AND voided = 0",
                        arrayOf(oldTable),
                    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
                    // The count runs after the move. For example, if two open orders were at the old
                    // table, one remains, so the table stays occupied.
                    if (stillOpen == 0) setTableStatusLocked(oldTable, "free")
                }
                wdb.setTransactionSuccessful()
            } finally {
                wdb.endTransaction()
            }
        }

    /*
     * Sets the kitchen_done flag on every line of one order in a single update on the IO dispatcher,
     * and returns how many rows changed.
     */
    /** 标记整单所有行厨房出餐完成 */
    open suspend fun setTicketAllLinesDone(orderId: String, done: Boolean): Int = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("kitchen_done", if (done) 1 else 0)
        }
        // The result is 0 when no line has this orderId.
        wdb.update("order_items", values, "order_id = ?", arrayOf(orderId))
    }

    /*
     * Inserts a coupon under its normalized code, replacing any row it conflicts with. It returns the
     * insert's row id.
     */
    /**
     * 插入或覆盖一行 coupons 数据。
     * code 走 trim+大写做唯一键。
     */
    open suspend fun upsertCoupon(coupon: Coupon): Long = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            // Trimming and uppercasing make " save10 " and "SAVE10" land on the same row.
            put("code", coupon.code.trim().uppercase())
            put("discount_type", coupon.discountType)
            put("value", coupon.value)
            put("active", if (coupon.active) 1 else 0)
        }
        // CONFLICT_REPLACE removes the conflicting row before inserting, and the call returns -1 on
        // error.
        wdb.insertWithOnConflict(
            "coupons", null, values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }
}
