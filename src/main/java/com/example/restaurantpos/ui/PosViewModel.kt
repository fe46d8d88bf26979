/*
 * Holds the state of the point-of-sale screens as StateFlows for the UI to observe. At creation it
 * asks the repository whether any users exist, signs back in the user saved in the "pos_session"
 * preferences, and loads the current drawer shift. It then starts loops that raise integer version
 * counters every 3 or 30 seconds; screens reload their data from the repository whenever a counter
 * changes. Settings are first read straight from the repository and afterwards mirrored from the
 * shared SettingsStore, and the customer display state comes from one shared hub.
 */
package com.example.restaurantpos.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.BackupSummary
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.CustomerDisplayHub
import com.example.restaurantpos.data.CustomerDisplayItem
import com.example.restaurantpos.data.CustomerDisplayMode
import com.example.restaurantpos.data.CustomerDisplayState
import com.example.restaurantpos.data.DietaryTags
import com.example.restaurantpos.data.DiningCourses
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.DrawerTransaction
import com.example.restaurantpos.data.FlipOutcome
import com.example.restaurantpos.data.InventoryNotificationHelper
import com.example.restaurantpos.data.KitchenModifiers
import com.example.restaurantpos.data.KitchenPrinterStation
import com.example.restaurantpos.data.KitchenTicket
import com.example.restaurantpos.data.AppUpdater
import com.example.restaurantpos.data.Latest
import com.example.restaurantpos.data.LowStockAlertItem
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.ModifierGroup
import com.example.restaurantpos.data.ModifierOption
import com.example.restaurantpos.data.Money
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderHistoryExportFormat
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.RestoreSummary
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.SelectedModifier
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.data.ShiftReport
import com.example.restaurantpos.data.SplitBillCalculator
import com.example.restaurantpos.data.SplitCheck
import com.example.restaurantpos.data.StateMessageRules
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User
import com.example.restaurantpos.data.buildOrderId
import com.example.restaurantpos.data.normalizePhone
import com.example.restaurantpos.data.sanitizeMachineNo
import com.example.restaurantpos.net.OnlineOrderClient
import com.example.restaurantpos.net.RemotePosRepository
import com.example.restaurantpos.service.RemoteControl
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The backup manager is optional and defaults to null, so the view model can be built from a
 * repository alone.
 */
class PosViewModel(val repo: PosRepository, val backupMgr: BackupManager? = null) : ViewModel() {
    /**
     * Null until a next order sequence number has been cached.
     */
    private var nextOrderSeqCache: Int? = null

    // Authentication
    private var pendingBillId: String? = null
    /**
     * Counts failed PIN entries and starts at zero for each view model instance.
     */
    private var pinFailures = 0

    /**
     * Null means the user check has not finished yet; it becomes true or false once
     * repo.hasUsers() returns in init.
     */
    private val _usersExist = MutableStateFlow<Boolean?>(null)
    val usersExist = _usersExist.asStateFlow()

    private val _currentShift = MutableStateFlow<DrawerShift?>(null)
    val currentShift = _currentShift.asStateFlow()

    /**
     * A version counter: observers compare values, and a changed number tells them to re-read
     * shift data.
     */
    private val _shiftsVersion = MutableStateFlow(0)
    val shiftsVersion = _shiftsVersion.asStateFlow()

    /**
     * Points at the hub's own StateFlow instead of keeping a local one, so every view model sees
     * the same customer display state.
     */
    val customerDisplayState: StateFlow<CustomerDisplayState> = com.example.restaurantpos.data.CustomerDisplayHub.state

    init {
        // Dispatched (not immediate), so it runs once every field below is initialised.
        viewModelScope.launch(Dispatchers.Main) {
            _usersExist.value = repo.hasUsers()
            // Restore the signed-in user from the saved session, if any
            runCatching {
                val username = repo.context.getSharedPreferences("pos_session", android.content.Context.MODE_PRIVATE)
                    .getString("user", "") ?: ""
                if (username.isNotBlank()) {
                    // The saved name is matched against the stored user list; if no user has that
                    // name, or the licence check blocks a login, nobody is signed in.
                    val user = repo.getUsers().firstOrNull { it.username == username }
                    if (user != null && !loginBlocked()) _currentUser.value = user
                }
            }
            _currentShift.value = repo.getCurrentShift()
            refreshTimecards()
            // Each loop is a child of this coroutine and keeps running until viewModelScope is
            // cancelled when the view model is cleared. Every loop waits before it acts, so the
            // first timecard refresh from this loop comes 60 seconds after the direct
            // refreshTimecards call above.
            launch {
                while (true) {
                    delay(60_000)
                    refreshTimecards()
                }
            }
            launch {
                while (true) {
                    delay(10_000)
                    com.example.restaurantpos.data.CustomerDisplayHub.maybeAutoClear()
                }
            }
            // Orders, tickets and tables tick every 3 seconds. A MutableStateFlow emits only
            // values that differ from the current one, so adding one each time is what guarantees
            // observers a fresh emission; update applies the increment atomically.
            launch {
                while (true) {
                    delay(3_000)
                    _ordersVersion.update { it + 1 }
                }
            }
            launch {
                while (true) {
                    delay(3_000)
                    _ticketsVersion.update { it + 1 }
                }
            }
            launch {
                while (true) {
                    delay(3_000)
                    _tablesVersion.update { it + 1 }
                }
            }
            // Sections, menu, categories, customers and users change less often and are polled
            // every 30 seconds.
            launch {
                while (true) {
                    delay(30_000)
                    _sectionsVersion.update { it + 1 }
                }
            }
            launch {
                while (true) {
                    delay(30_000)
                    _menuVersion.update { it + 1 }
                }
            }
            launch {
                while (true) {
                    delay(30_000)
                    _catVersion.update { it + 1 }
                }
            }
            launch {
                while (true) {
                    delay(30_000)
                    _customersVersion.update { it + 1 }
                }
            }
            launch {
                while (true) {
                    delay(30_000)
                    _userVersion.update { it + 1 }
                }
            }
        }
    }

    internal val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    val cart: StateFlow<List<CartLine>> = _cart.asStateFlow()
    private val _activeSeat = MutableStateFlow(0)
    val activeSeat = _activeSeat.asStateFlow()
    private val _activeCourse = MutableStateFlow(0)
    val activeCourse = _activeCourse.asStateFlow()
    private val _table = MutableStateFlow("")
    val table: StateFlow<String> = _table.asStateFlow()
    private val _selectedTable = MutableStateFlow<String?>(null)
    val selectedTable = _selectedTable.asStateFlow()
    internal val _receipt = MutableStateFlow<Receipt?>(null)
    val receipt = _receipt.asStateFlow()
    private val _checkoutError = MutableStateFlow<String?>(null)
    val checkoutError = _checkoutError.asStateFlow()
    private val _orderActionError = MutableStateFlow<String?>(null)
    val orderActionError = _orderActionError.asStateFlow()
    private val _lowStockNotification = MutableStateFlow<String?>(null)
    val lowStockNotification = _lowStockNotification.asStateFlow()
    private val _lowStockAlertItems = MutableStateFlow<List<LowStockAlertItem>>(emptyList())
    val lowStockAlertItems = _lowStockAlertItems.asStateFlow()
    private val _editingOrderId = MutableStateFlow<String?>(null)
    val editingOrderId = _editingOrderId.asStateFlow()
    private val _editingCreatedAt = MutableStateFlow(0L)
    private val _editingSavedBy = MutableStateFlow("")

    // Customer / loyalty
    private val _customerName = MutableStateFlow("")
    val customerName = _customerName.asStateFlow()
    private val _customerPhone = MutableStateFlow("")
    val customerPhone = _customerPhone.asStateFlow()
    private val _customerAddress = MutableStateFlow("")
    val customerAddress = _customerAddress.asStateFlow()
    internal val _currentCustomer = MutableStateFlow<Customer?>(null)
    val currentCustomer = _currentCustomer.asStateFlow()
    internal val _redeemLoyaltyPoints = MutableStateFlow(false)
    val redeemLoyaltyPoints = _redeemLoyaltyPoints.asStateFlow()

    private val _customersVersion = MutableStateFlow(0)
    val customersVersion = _customersVersion.asStateFlow()

    /**
     * Settings are read synchronously while the object is built, and any exception falls back to a
     * default PosSettings. The shared store collector in the next init block replaces this value
     * later.
     */
    val settings = MutableStateFlow(kotlin.runCatching { repo.loadSettings() }.getOrDefault(PosSettings()))
    private var nextOrderSeqKey: String = ""

    /**
     * Kotlin runs property initializers and init blocks in the order they appear in the source.
     * This block therefore runs after settings and nextOrderSeqKey exist, but before the
     * properties declared below it.
     */
    init {
        refreshNextOrderSeq()
        // Keep local settings in step with the shared settings store
        viewModelScope.launch {
            // Each emission from the shared store replaces the whole local settings value; fields
            // are not merged.
            SettingsStore.sharedSettings.collect(SettingsCollector(this@PosViewModel))
        }
    }

    /**
     * A new order starts with a party size of one.
     */
    internal val _partySize = MutableStateFlow(1)
    val partySize = _partySize.asStateFlow()
    /**
     * Payment method is stored as a plain label and defaults to "Cash".
     */
    private val _paymentMethod = MutableStateFlow("Cash")
    val paymentMethod = _paymentMethod.asStateFlow()
    /**
     * Both percentages start at 0.0, so a new order begins with no tip and no order discount.
     */
    internal val _tipPct = MutableStateFlow(0.0)
    val tipPct = _tipPct.asStateFlow()
    internal val _orderDiscountPct = MutableStateFlow(0.0)
    val orderDiscountPct = _orderDiscountPct.asStateFlow()
    internal val _couponCode = MutableStateFlow("")
    val couponCode = _couponCode.asStateFlow()
    private val _coupon = MutableStateFlow<Coupon?>(null)
    val coupon = _coupon.asStateFlow()

    internal val _menuVersion = MutableStateFlow(0)
    val menuVersion = _menuVersion.asStateFlow()
    private val _catVersion = MutableStateFlow(0)
    val catVersion = _catVersion.asStateFlow()
    private val _ticketsVersion = MutableStateFlow(0)
    val ticketsVersion = _ticketsVersion.asStateFlow()
    private val _ordersVersion = MutableStateFlow(0)
    val ordersVersion = _ordersVersion.asStateFlow()
    private val _tablesVersion = MutableStateFlow(0)
    val tablesVersion = _tablesVersion.asStateFlow()
    private val _sectionsVersion = MutableStateFlow(0)
    val sectionsVersion = _sectionsVersion.asStateFlow()

    // Users & permissions
    private val _userVersion = MutableStateFlow(0)
    val userVersion = _userVersion.asStateFlow()
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser = _currentUser.asStateFlow()
    /**
     * A fixed limit of five PIN attempts for each view model instance.
     */
    private val maxPinAttempts = 5

    /**
     * Order type is a plain string label that starts as "Dine In"; the entry step counter starts
     * at 0.
     */
    private val _orderType = MutableStateFlow("Dine In")
    val orderType = _orderType.asStateFlow()
    private val _orderEntryStep = MutableStateFlow(0)
    val orderEntryStep = _orderEntryStep.asStateFlow()

    private val _publishStatus = MutableStateFlow<String?>(null)
    val publishStatus: StateFlow<String?> = _publishStatus

    private val _lastCloudSyncTime = MutableStateFlow<Long?>(null)
    val lastCloudSyncTime: StateFlow<Long?> = _lastCloudSyncTime

    /**
     * Online order rows, refreshed by refreshOnlineOrders.
     */
    val onlineOrders = MutableStateFlow<List<PosRepository.OnlineRow>>(emptyList())
    private val _onlineStatus = MutableStateFlow<String?>(null)
    val onlineStatus: StateFlow<String?> = _onlineStatus
    /**
     * The init block fills the list of active timecards through refreshTimecards, once at start
     * and then every 60 seconds.
     */
    private val _activeTimecards = MutableStateFlow<List<com.example.restaurantpos.data.Timecard>>(emptyList())
    val activeTimecards = _activeTimecards.asStateFlow()
    private val _currentTimecard = MutableStateFlow<com.example.restaurantpos.data.Timecard?>(null)
    val currentTimecard = _currentTimecard.asStateFlow()
    private val _timecardsVersion = MutableStateFlow(0)
    val timecardsVersion = _timecardsVersion.asStateFlow()

    fun setActiveSeat(seat: Int) {
        // Negative seats are clamped, so -2 becomes 0.
        _activeSeat.value = seat.coerceAtLeast(0)
    }

    fun setActiveCourse(course: Int) {
        // Courses are kept within 0..4, so 7 becomes 4 and -1 becomes 0.
        _activeCourse.value = course.coerceIn(0, 4)
    }

    fun clearCheckoutError() {
        _checkoutError.value = null
    }

    fun dismissLowStockNotification() {
        _lowStockNotification.value = null
    }

    /**
     * Settings are captured before the launch, so the coroutine keeps using that snapshot even if
     * settings change while the menu loads. When alerts are disabled, the list is cleared at once,
     * with no coroutine.
     */
    fun refreshLowStockAlerts() {
        val s = settings.value
        if (!s.inventoryAlertsEnabled) {
            _lowStockAlertItems.value = emptyList()
            return
        }
        viewModelScope.launch {
            try {
                val menu = repo.getMenu()
                // The whole list is replaced on each run; if getMenu throws, the catch leaves the
                // previous list in place.
                _lowStockAlertItems.value = menu.mapNotNull { item ->
                    if (item.stock < 0) return@mapNotNull null
                    val threshold = s.effectiveLowStockThreshold(item)
                    val low = s.isItemLowStock(item)
                    val out = s.isItemOutOfStock(item)
                    if (low || out) {
                        LowStockAlertItem(
                            item.id,
                            item.name,
                            item.stock,
                            threshold,
                            out
                        )
                    } else null
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Callers must pass the stock levels recorded before the order was applied. An item alerts
     * only if it is low now and was above its threshold before, or if it is out now and had stock
     * before. With threshold 5: a drop from 7 to 4 alerts, but a drop from 5 to 4 does not,
     * because it was already at the threshold.
     */
    suspend fun inspectStockChanges(orderedItemIds: List<String>, beforeStocks: Map<String, Int>) {
        try {
            val s = settings.value
            if (!s.inventoryAlertsEnabled || orderedItemIds.isEmpty()) return
            val menu = repo.getMenu()
            val byId = menu.associateBy { it.id }
            // Duplicate ids are checked once, and ids not found on the menu are dropped.
            val ordered = orderedItemIds.distinct().mapNotNull { id -> byId[id] }
            val lowAfter = ordered.mapNotNull { item ->
                if (item.stock < 0) return@mapNotNull null
                val threshold = s.effectiveLowStockThreshold(item)
                // Items missing from the snapshot count as having had one more unit
                val prev = beforeStocks[item.id] ?: (item.stock + 1)
                val low = s.isItemLowStock(item)
                val out = s.isItemOutOfStock(item)
                // Only alert for items that crossed a threshold with this change
                if (low && prev > threshold || out && prev > 0) {
                    LowStockAlertItem(
                        item.id,
                        item.name,
                        item.stock,
                        threshold,
                        out
                    )
                } else null
            }
            // The full alert list is rebuilt even when nothing newly crossed, and before the early
            // return below.
            refreshLowStockAlerts()
            if (lowAfter.isEmpty()) return
            // A single item names itself with its stock or out-of-stock state; two or more items
            // give only a count, such as "3 items below threshold".
            val message = if (lowAfter.size == 1) {
                val alert = lowAfter.first()
                if (alert.isOutOfStock) "${alert.name}: ${tr("out of stock")}"
                else "${alert.name}: ${alert.currentStock} ${tr("left (low)")}"
            } else {
                "${lowAfter.size} ${tr("items below threshold")}"
            }
            _lowStockNotification.value = message
            // The same crossed-items list that built the in-app message is passed on with the
            // repository's context.
            InventoryNotificationHelper.notifyLowStock(repo.context, lowAfter)
        } catch (_: Throwable) {
        }
    }

    fun toggleRedeemLoyaltyPoints() {
        _redeemLoyaltyPoints.value = !_redeemLoyaltyPoints.value
    }

    fun setCustomerName(v: String) {
        _customerName.value = v
    }

    fun setCustomerAddress(v: String) {
        _customerAddress.value = v
    }

    /**
     * The raw text is stored at once, but a lookup runs only when the normalized number has at
     * least 10 characters. Shorter input drops the linked customer and turns off loyalty
     * redemption.
     */
    fun setCustomerPhone(v: String) {
        _customerPhone.value = v
        val normalized = normalizePhone(v)
        if (normalized.length >= 10) {
            viewModelScope.launch {
                // A saved profile fills name and address only where those fields are still blank,
                // so text the user typed is kept. With no profile, an unsaved Customer is built
                // from the current fields.
                val customer = repo.getCustomer(normalized)
                if (customer != null) {
                    _currentCustomer.value = customer
                    // Auto-populate name and address from profile if not explicitly provided
                    if (_customerName.value.isBlank() && customer.name.isNotBlank()) {
                        _customerName.value = customer.name
                    }
                    if (_customerAddress.value.isBlank() && customer.address.isNotBlank()) {
                        _customerAddress.value = customer.address
                    }
                } else {
                    _currentCustomer.value = Customer(phone = normalized, name = _customerName.value, address = _customerAddress.value)
                }
            }
        } else {
            _currentCustomer.value = null
            _redeemLoyaltyPoints.value = false
        }
    }

    /**
     * All customer fields are replaced together, and redemption is reset so points are not carried
     * over from an earlier customer.
     */
    fun setCustomer(c: Customer) {
        _customerName.value = c.name
        _customerPhone.value = c.phone
        _customerAddress.value = c.address
        _currentCustomer.value = c
        _redeemLoyaltyPoints.value = false
    }

    /**
     * Returns every customer field to its empty state and turns off redemption, matching the
     * starting values.
     */
    fun clearCustomer() {
        _customerName.value = ""
        _customerPhone.value = ""
        _customerAddress.value = ""
        _currentCustomer.value = null
        _redeemLoyaltyPoints.value = false
    }

    /**
     * The repository is updated first. The in-memory profile changes only if the phone field as
     * typed equals the given phone exactly, and its points are floored at 0. The version is bumped
     * either way, so customer lists reload.
     */
    fun updateCustomerPoints(phone: String, points: Int) {
        viewModelScope.launch {
            repo.updateCustomerPoints(phone, points)
            if (_customerPhone.value == phone) {
                _currentCustomer.value = _currentCustomer.value?.copy(points = points.coerceAtLeast(0))
            }
            _customersVersion.value++
        }
    }

    /**
     * Suspends, so it must be called from a coroutine; the list is fetched fresh on each call.
     */
    suspend fun savedCustomers(): List<Customer> = repo.getCustomers(500)

    /**
     * Lets code outside this class signal that saved customers changed, so observers of
     * customersVersion reload.
     */
    fun bumpCustomersVersion() {
        _customersVersion.value++
    }


    /** 保存当前客户到客户薄；电话为空则跳过。 */
    fun saveCurrentCustomer() {
        // A blank phone returns before any coroutine starts, so nothing is saved; deleteCustomer
        // also identifies records by phone.
        if (_customerPhone.value.isBlank()) return
        viewModelScope.launch {
            // Counters are carried over from _currentCustomer so that editing contact fields does
            // not reset them; with no current member they start at zero. All fields are read when
            // the coroutine runs, not when the call is made.
            repo.saveCustomer(
                Customer(
                    phone = _customerPhone.value,
                    name = _customerName.value,
                    address = _customerAddress.value,
                    ordersCount = _currentCustomer.value?.ordersCount ?: 0,
                    points = _currentCustomer.value?.points ?: 0,
                    totalSpentCents = _currentCustomer.value?.totalSpentCents ?: 0L,
                ),
            )
            // The counter is bumped only after saveCustomer returns, so observers reload after the
            // write.
            _customersVersion.value += 1
        }
    }

    /** 删除一个已保存的客户电话记录。 */
    fun deleteCustomer(phone: String) {
        viewModelScope.launch {
            repo.deleteCustomer(phone)
            _customersVersion.value += 1
        }
    }

    /** 每日流水号键（机台号 + YYYYMMDD）；跨天即换键。 */
    private fun orderSeqKey(): String =
        sanitizeMachineNo(settings.value.tabletNo) + "|" +
            SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** 异步从仓库取当日下一个流水号；键已变则丢弃结果。 */
    fun refreshNextOrderSeq() {
        val key = orderSeqKey()
        // The fetch is skipped only when this day's number is already cached; a pending or failed
        // fetch leaves the cache null, so the call fetches again.
        if (key == nextOrderSeqKey && nextOrderSeqCache != null) return
        nextOrderSeqKey = key
        val deviceId = settings.value.tabletNo
        viewModelScope.launch {
            // Failures are swallowed by runCatching and the cache stays as it was.
            runCatching { repo.nextOrderSeq(deviceId) }
                .onSuccess { repoSeq ->
                    if (key == nextOrderSeqKey) {
                        val cached = nextOrderSeqCache
                        nextOrderSeqCache = if (cached == null) repoSeq else maxOf(repoSeq, cached)
                    }
                }
        }
    }

    private fun consumeOrderId(): String {
        val key = orderSeqKey()
        if (key != nextOrderSeqKey) {
            // 跨天：缓存属于旧的一天，换键后清空，由 refreshNextOrderSeq 重新拉取
            nextOrderSeqKey = key
            nextOrderSeqCache = null
            refreshNextOrderSeq()
        }
        // For example, a cache of 7 builds an ID from 7 and leaves 8 for the next order. An empty
        // cache (the fetch failed or is still pending) is filled by fetching now, and yields 1
        // only when that fetch fails too.
        val seq = nextOrderSeqCache
            ?: runBlocking { runCatching { repo.nextOrderSeq(settings.value.tabletNo) }.getOrDefault(1) }
        nextOrderSeqCache = seq + 1
        return buildOrderId(settings.value.tabletNo, seq)
    }

    /**
     * Party size never goes below 1; the tip is floored at 0 and has no upper bound.
     */
    fun setPartySize(n: Int) { _partySize.value = n.coerceAtLeast(1) }
    fun setTipPct(pct: Double) { _tipPct.value = pct.coerceAtLeast(0.0) }
    fun setPaymentMethod(method: String) { _paymentMethod.value = method }
    /** 整单折扣。越权门控：目标折扣超出角色折扣上限则拒绝，除非 supervisorAuthorized（主管授权）。 */
    fun setOrderDiscountPct(pct: Double, supervisorAuthorized: Boolean = false): Boolean {
        val cap = currentMaxDiscountPct
        // With a cap of 10, a request of 15 is refused unless authorized, and the current discount
        // is kept.
        val target = pct.coerceIn(0.0, 100.0)
        if (target > cap && !supervisorAuthorized) {
            CrashLog.note("pos", "整单折扣 $target% 超过角色上限 $cap%，已拒绝")
            return false
        }
        _orderDiscountPct.value = target
        return true
    }

    /** 应用优惠券；空码则清除。成功返回 null，否则返回错误信息。应用后整单折扣清零。 */
    suspend fun applyCoupon(code: String): String? {
        if (code.isBlank()) {
            clearCoupon()
            return null
        }
        // When the code is not found, an error message is returned and any coupon already applied
        // stays in place.
        val found = repo.findCoupon(code) ?: return "Coupon \"$code\" not found."
        _coupon.value = found
        _couponCode.value = found.code
        _orderDiscountPct.value = 0.0
        return null
    }

    /**
     * Only the coupon is cleared; the order discount is left as it is.
     */
    fun clearCoupon() {
        _coupon.value = null
        _couponCode.value = ""
    }

    /** 免单/取消免单（同时清除行折扣）。无免单权限时需 supervisorAuthorized。 */
    fun compLine(itemId: String, comp: Boolean, supervisorAuthorized: Boolean = false): Boolean {
        val existing = _cart.value.firstOrNull { it.item.id == itemId }
        // The check applies only when comping a line that is not yet comped. Un-comping is always
        // allowed, and an itemId that is not in the cart changes nothing but still returns true.
        if (comp && existing?.comped != true && !canComp && !supervisorAuthorized) {
            CrashLog.note("pos", "免单需要主管授权（当前角色 ${_currentUser.value?.role?.name}）")
            return false
        }
        _cart.value = _cart.value.map {
            if (it.item.id == itemId) it.copy(discountPct = 0.0, comped = comp) else it
        }
        return true
    }

    /** 行折扣（同时取消免单）。仅当调高且超出角色上限时需 supervisorAuthorized。 */
    fun setLineDiscount(itemId: String, pct: Double, supervisorAuthorized: Boolean = false): Boolean {
        val cap = currentMaxDiscountPct
        val target = pct.coerceIn(0.0, 100.0)
        val existing = _cart.value.firstOrNull { it.item.id == itemId }
        // Lowering a discount is always allowed, even above the cap. With a cap of 10 and an
        // existing 30, a target of 20 passes, while an existing 5 with a target of 15 is refused.
        if (target > (existing?.discountPct ?: 0.0) && target > cap && !supervisorAuthorized) {
            CrashLog.note("pos", "行折扣 $target% 超过角色上限 $cap%，已拒绝")
            return false
        }
        _cart.value = _cart.value.map {
            if (it.item.id == itemId) it.copy(discountPct = target, comped = false) else it
        }
        return true
    }

    /** 调整单行；超出角色权限的折扣或免单未经授权时拒绝并返回 false。 */
    fun updateLine(
        target: CartLine,
        comp: Boolean,
        discountPct: Double,
        note: String,
        hold: Boolean,
        seatNumber: Int = target.seatNumber,
        course: Int = target.course,
        compReason: String = target.compReason,
        dietaryTags: List<String> = target.dietaryTags,
        compAuthorized: Boolean = false,
        discountAuthorized: Boolean = false
    ): Boolean {
        // Only the first equal line supplies the old values; if no line matches, they fall back to
        // 0.0 and false.
        val line = _cart.value.firstOrNull { it == target }
        val oldDiscount = line?.discountPct ?: 0.0
        val oldComp = line?.comped ?: false
        val safeDiscount = discountPct.coerceIn(0.0, 100.0)
        // 单品折扣也受授权门控：清零/不动折扣不拦；提到上限以上的折扣只能经授权放行。
        val maxPct = currentMaxDiscountPct
        // Only increases are gated. With an old discount of 10, a request of 30 and a limit of 20,
        // the change is refused unless it is authorized. Lowering 30 to 25 under the same limit
        // passes because it is not above the old value.
        if (safeDiscount > oldDiscount && safeDiscount > maxPct && !discountAuthorized) {
            CrashLog.note("pos", "行折扣 ${safeDiscount}% 超过角色上限 ${maxPct}%，已拒绝")
            return false
        }
        // Only switching comp from off to on needs permission; keeping or clearing an existing
        // comp does not.
        if (comp && !oldComp && !canComp && !compAuthorized) {
            CrashLog.note("pos", "免单需要主管授权（当前角色 ${_currentUser.value?.role?.name}）")
            return false
        }
        val normalizedTags = DietaryTags.normalize(dietaryTags)
        // The map updates every line equal to target. Clearing comp also empties compReason.
        _cart.value = _cart.value.map {
            if (it == target) it.copy(
                discountPct = safeDiscount,
                comped = comp,
                note = note.trim(),
                hold = hold,
                seatNumber = seatNumber.coerceAtLeast(0),
                course = course.coerceAtLeast(1),
                compReason = if (comp) compReason else "",
                dietaryTags = normalizedTags
            ) else it
        }
        return true
    }

    fun toggleLineDietaryTag(target: CartLine, tag: String) {
        val canonical = DietaryTags.canonicalLabel(tag)
        if (canonical.isBlank()) return
        val lines = _cart.value.toMutableList()
        // 先按引用找行，找不到再按相等匹配
        val idx = lines.indexOfFirst { it === target }.takeIf { it >= 0 } ?: lines.indexOfFirst { it == target }
        if (idx < 0) return
        val old = lines[idx].dietaryTags
        lines[idx] = lines[idx].copy(
            dietaryTags = if (old.any { it.equals(canonical, ignoreCase = true) }) {
                old.filterNot { it.equals(canonical, ignoreCase = true) }
            } else {
                DietaryTags.normalize(old + canonical)
            }
        )
        _cart.value = lines
    }

    fun setLineDietaryTags(target: CartLine, tags: List<String>) {
        val lines = _cart.value.toMutableList()
        val idx = lines.indexOfFirst { it === target }.takeIf { it >= 0 } ?: lines.indexOfFirst { it == target }
        if (idx < 0) return
        lines[idx] = lines[idx].copy(dietaryTags = DietaryTags.normalize(tags))
        _cart.value = lines
    }

    /** 快捷改座号，座号不小于 0。 */
    fun setLineSeat(target: CartLine, seat: Int) {
        _cart.value = _cart.value.map { if (it == target) it.copy(seatNumber = seat.coerceAtLeast(0)) else it }
    }

    fun setLineCourse(target: CartLine, course: Int) {
        _cart.value = _cart.value.map { if (it == target) it.copy(course = course.coerceAtLeast(1)) else it }
    }

    /**
     * Acts on every line in the given course, not on one target; pass false to release the hold.
     */
    fun holdCourse(course: Int, hold: Boolean = true) {
        _cart.value = _cart.value.map { if (it.course == course) it.copy(hold = hold) else it }
    }

    fun toggleLineHold(target: CartLine) {
        _cart.value = _cart.value.map { if (it == target) it.copy(hold = !it.hold) else it }
    }


    /** 作废挂单：无退款权限时需主管 PIN 授权。 */
    suspend fun voidTicketWithPin(orderId: String, pin: String, online: Boolean, reason: String): Boolean {
        _orderActionError.value = null
        // Users with refund rights skip the PIN check. Because || short-circuits,
        // authorizeSupervisor runs only when canRefund is false.
        val authorized = canRefund || authorizeSupervisor(pin)
        if (!authorized) { _orderActionError.value = "口令不对"; return false }
        // An empty username is passed to the repository when nobody is logged in.
        val user = _currentUser.value?.username ?: ""
        val code = repo.voidOrderWithStock(orderId, user, paid = false, reason = reason)
        // The counters are bumped before the result is checked, so menu, ticket and order views
        // reload whether or not the void took effect.
        _menuVersion.value += 1
        _ticketsVersion.value += 1
        _ordersVersion.value += 1
        // A code of 0 takes the failure path. The message comes from
        // StateMessageRules.flipFailure, or a fixed text when that returns null, and it is both
        // shown to the user and logged.
        if (code == 0) {
            val msg = StateMessageRules.flipFailure(code, "作废") ?: "作废没有生效"
            _orderActionError.value = msg
            CrashLog.note("pos", "挂单作废失败：$msg (orderId=$orderId)")
            return false
        }
        // The remote status is reported only when a local online-order record exists, and the
        // reply is stored as accepted. runCatching swallows any exception, so a network failure
        // still returns true.
        if (online) runCatching {
            val ext = repo.getOnlineOrder(orderId)
            if (ext != null) {
                val current = settings.value
                val reported = OnlineOrderClient.reportStatus(current.siteUrl, current.sitePublishKey, orderId, "void")
                repo.setOnlineOrderStatus(orderId, "void", synced = reported)
                refreshOnlineOrders()
            }
        }
        return true
    }

    fun saveSettings(s: PosSettings) {
        val sanitized = s.sanitized()
        settings.value = sanitized
        // Turning off seat ordering or course pacing resets the active seat or course to 0, so no
        // stale selection survives.
        if (!sanitized.seatOrderingEnabled) _activeSeat.value = 0
        if (!sanitized.coursePacingEnabled) _activeCourse.value = 0
        repo.saveSettings(sanitized)
        refreshLowStockAlerts()
    }

    /** 收银金额统一保留两位小数。 */
    private fun round2(v: Double): Double = Math.rint(v * 100.0) / 100.0
    /** 单行原价合计（含加料）。 */
    private fun lineGross(line: CartLine): Double =
        round2(line.item.price * line.qty + line.modifiers.sumOf { it.priceDelta } * line.qty)
    /** 单行折后金额；赠送为 0。 */
    private fun lineNet(line: CartLine): Double {
        if (line.comped) return 0.0
        val gross = lineGross(line)
        // The percent is clamped to 0–100. For example, a gross of 25.00 at 20% nets 20.00.
        val pct = line.discountPct.coerceIn(0.0, 100.0) / 100.0
        return round2(gross * (1.0 - pct))
    }

    /**
     * 计算当前票面合计。
     */
    fun billBreakdown(): BillBreakdown {
        val cart = _cart.value
        // itemAdjust is the amount that line discounts and comps removed. For example, lines
        // grossing 30.00 with one 10.00 line comped give an itemAdjust of 10.00.
        val gross = round2(cart.sumOf { lineGross(it) })
        val net = cart.sumOf { lineNet(it) }
        val itemAdjust = round2(gross - net)
        val s = settings.value
        val guests = _partySize.value
        val tipPct = _tipPct.value
        val cust = _currentCustomer.value
        // Redemption needs the feature enabled, a selected customer with at least
        // loyaltyRedeemPoints points, and the redeem toggle on.
        val canRedeem = s.loyaltyEnabled && cust != null && cust.points >= s.loyaltyRedeemPoints
        val loyaltyRedeem = if (_redeemLoyaltyPoints.value && canRedeem) {
            val baseForRedeem = (gross - itemAdjust).coerceAtLeast(0.0)
            // The redemption is capped at the post-item subtotal, so a 5.00 redemption on a 3.00
            // subtotal becomes 3.00.
            round2(s.loyaltyRedeemDiscount.coerceAtMost(baseForRedeem))
        } else 0.0
        val orderDisc = when {
            // A coupon counts only when a code is entered and a coupon has been loaded, and it
            // then replaces the manual percent. An "amount" coupon subtracts its value, while any
            // other type multiplies the post-item subtotal by value.
            _couponCode.value.isNotBlank() && _coupon.value != null -> {
                val c = _coupon.value!!
                round2(if (c.discountType == "amount") c.value else (gross - itemAdjust).coerceAtLeast(0.0) * c.value)
            }
            else -> {
                // The manual percent applies after the loyalty redemption. For example, a subtotal
                // of 50.00 with 10.00 redeemed at 10% gives 4.00.
                val base = (gross - itemAdjust - loyaltyRedeem).coerceAtLeast(0.0)
                round2(base * (_orderDiscountPct.value.coerceIn(0.0, 100.0) / 100.0))
            }
        }
        val discount = round2(orderDisc + loyaltyRedeem)
        val taxable = (gross - itemAdjust - discount).coerceAtLeast(0.0)
        val tax = round2(s.taxRate * taxable)
        // Gratuity applies only when guests strictly exceed autoGratuityMinGuests. Like the tip,
        // it is taken on gross before any discount.
        val gratuity = if (guests > s.autoGratuityMinGuests) round2(s.autoGratuityPct * gross) else 0.0
        val tip = round2(gross * tipPct)
        // The total adds tax, gratuity and tip to the discounted, non-negative taxable amount.
        val total = round2(taxable + tax + gratuity + tip)
        return BillBreakdown(guests, gross, itemAdjust, discount, tax, gratuity, tipPct, tip, total, _couponCode.value, loyaltyRedeem)
    }

    // ---- 登录 ----
    /** PIN 连续失败达到上限后锁定登录。 */
    val pinLocked: Boolean get() = pinFailures >= maxPinAttempts
    fun isLoggedIn(): Boolean = _currentUser.value != null
    /** 记住上次登录的用户名（不含 PIN）。 */
    private fun persistSession(username: String?) {
        // Any failure writing preferences is ignored, and apply() writes asynchronously.
        runCatching { repo.context.getSharedPreferences("pos_session", Context.MODE_PRIVATE).edit().putString("user", username).apply() }
    }

    private fun clearPersistedSession() {
        runCatching { repo.context.getSharedPreferences("pos_session", Context.MODE_PRIVATE).edit().clear().apply() }
    }

    /** @return 是否登录成功；失败时累计错误次数。 */
    suspend fun login(pin: String): Boolean {
        // While locked, the repository is not called and no further failure is counted.
        if (pinLocked) return false
        // Licence check: a bound device whose entitlement has lapsed is kept out.
        if (loginBlocked()) return false
        return try {
            // A null user and a thrown exception each count as one failed attempt.
            val user = repo.loginByPin(pin)
            if (user != null) {
                _currentUser.value = user
                persistSession(user.username)
                pinFailures = 0
                refreshTimecards()
                true
            } else{ pinFailures++ ; false }
        } catch (e: Exception) { pinFailures++; false }
    }


    /** The licence check: a bound device whose entitlement has lapsed is kept out. */
    private fun loginBlocked() = com.example.restaurantpos.data.CloudAuth.isLoginBlocked(com.example.restaurantpos.data.DeviceTokenStore.snapshot(repo.context))

    // 首次启动无员工：创建 Owner PIN
    suspend fun setupFirstOwner(pin: String): Boolean {
        // Licence check: a bound device whose entitlement has lapsed is kept out, as at login.
        if (loginBlocked()) return false
        val p = pin.trim()
        // Only 4 to 8 digits are accepted after trimming, so " 98765 " passes and "12a4" fails.
        if (p.length !in 4..8 || !p.all { it.isDigit() }) return false
        if (p in setOf("1234", "2345", "3456", "4567")) return false
        return try {
            repo.upsertUser("owner", p, Role.OWNER, Role.OWNER.display)
            // Logging in with the new PIN fetches the stored user object, which becomes the
            // current user.
            val u = repo.loginByPin(p) ?: return false
            _currentUser.value = u
            persistSession(u.username)
            _usersExist.value = true
            pinFailures = 0
            refreshTimecards()
            true
        } catch (e: Exception) {
            CrashLog.note("pos", "首设 owner 失败：${e.message}")
            false
        }
    }

    // 主管授权（PIN 锁定生效，不自动登录）
    private suspend fun authorizeSupervisor(pin: String): Boolean {
        if (pinLocked) return false
        // A thrown repository error counts as a failed attempt, the same as a wrong PIN.
        val ok = runCatching { repo.authenticateSupervisor(pin) }.getOrElse { false }
        if (ok) pinFailures = 0 else pinFailures++
        return ok
    }

    // ---------------- Auth (退出) ----------------

    fun logout() {
        // The saved session is cleared before the user is nulled, and the cart is emptied so the
        // next user starts with nothing.
        clearPersistedSession()
        _currentUser.value = null
        _currentTimecard.value = null
        resetCart()
    }

    // 选择订单类型；购物车为空时重置桌台与客户信息
    fun startOrder(type: String) {
        _orderType.value = type
        // Table and customer fields are reset only when the cart is empty, so changing type
        // mid-order keeps what was entered.
        if (_cart.value.isEmpty()) {
            _selectedTable.value = null; _table.value = ""; _editingOrderId.value = null
            _customerName.value = ""; _customerPhone.value = ""; _customerAddress.value = ""
            _currentCustomer.value = null; _redeemLoyaltyPoints.value = false
        }
    }

    // 只改变本单类型，不重置订单。
    fun setOrderType(type: String) { _orderType.value = type }

    fun isTableRequired(): Boolean = _orderType.value == "Dine In"

    fun chooseOrderType(type: String) {
        startOrder(type)
        _orderEntryStep.value = 1
    }

    /**
     * Only the step goes back; the table and customer fields entered so far are kept.
     */
    fun backToOrderTypeStep() { _orderEntryStep.value = 0 }

    fun completeEntryDetails() {
        // Only a table picked through selectTable passes here, because setTable clears
        // _selectedTable.
        if (isTableRequired() && _selectedTable.value == null) return
        // For Delivery the phone, once normalized, must have at least 7 characters, or the step
        // stays at 1.
        if (_orderType.value == "Delivery" && normalizePhone(_customerPhone.value).length < 7) return
        _orderEntryStep.value = 2
    }

    // ---------------- 购物车 ----------------

    val canFinalize get() = canCharge
    /**
     * Each flag is false when no user is logged in.
     */
    val canManageMenu get() = _currentUser.value?.role?.canManageMenu ?: false
    val canManageFloor get() = _currentUser.value?.role?.canManageFloor ?: false
    val canViewReports get() = _currentUser.value?.role?.canViewReports ?: false
    val canCharge get() = _currentUser.value?.role?.canCharge ?: false
    val canManageUsers get() = _currentUser.value?.role?.canManageUsers ?: false
    val canRefund get() = _currentUser.value?.role?.canRefund ?: false
    val canComp get() = _currentUser.value?.role?.canComp ?: false
    /**
     * Only the OWNER role may delete paid orders; no role flag is consulted.
     */
    val canDeletePaid get() = _currentUser.value?.role == Role.OWNER

    /**
     * With no user the limit is 0.0, so only a 0% discount is allowed; larger ones need
     * authorizeDiscountOrComp.
     */
    val currentMaxDiscountPct get() = _currentUser.value?.role?.let { settings.value.maxDiscountForRole(it) } ?: 0.0
    fun isDiscountAllowed(pct: Double) = pct <= currentMaxDiscountPct

    // 折扣/赠送超过本角色上限时验证主管 PIN。
    suspend fun authorizeDiscountOrComp(pin: String): Boolean = authorizeSupervisor(pin)

    /** Users whose own role allows [action] pass with fallbackAllowed; others need a supervisor PIN. */
    suspend fun authorizeManager(pin: String, action: String, fallbackAllowed: Boolean): PinResult = when {
        fallbackAllowed -> PinResult.Ok
        pin.isBlank() -> PinResult.Canceled
        authorizeSupervisor(pin) -> PinResult.Ok
        else -> PinResult.Failed
    }

    /**
     * Sums price times quantity over the lines, e.g. 2 × 4.50 plus 1 × 3.00 gives 12.00.
     */
    val total: Double get() = _cart.value.sumOf { it.item.price * it.qty }

    fun selectTable(name: String?) {
        _selectedTable.value = name
        _table.value = name ?: ""
    }
    /**
     * Free-text entry clears the chosen table, so the two inputs never disagree.
     */
    fun setTable(value: String) { _table.value = value; _selectedTable.value = null }

    fun addToCart(item: MenuItem) = addToCart(item, emptyList(), "", false)

    suspend fun lookupBarcode(code: String) = repo.findItemByBarcode(code)

    /**
     * Seat defaults to the active seat; course defaults to the active course when above 0,
     * otherwise to the course suggested for the item's category.
     */
    fun addToCart(
        item: MenuItem,
        modifiers: List<SelectedModifier> = emptyList(),
        note: String = "",
        hold: Boolean = false,
        seatNumber: Int = _activeSeat.value,
        course: Int = _activeCourse.value.takeIf { it > 0 } ?: DiningCourses.suggestCourse(item.category),
        dietaryTags: List<String> = emptyList()
    ) {
        val cleanNote = note.trim()
        // Negative seats clamp to 0 (no seat) and courses below 1 clamp to 1, e.g. seat -2 becomes
        // 0.
        val safeSeat = seatNumber.coerceAtLeast(0)
        val safeCourse = course.coerceAtLeast(1)
        // Tags are normalized before the match below, so lines compare on the same form.
        val safeDietaryTags = DietaryTags.normalize(dietaryTags)
        val list = _cart.value.toMutableList()
        // Lines merge only when item, modifiers, trimmed note, hold, seat, course and tags all
        // match; any difference adds a new line.
        val idx = list.indexOfFirst {
            it.item.id == item.id &&
                it.modifiers == modifiers &&
                it.note == cleanNote &&
                it.hold == hold &&
                it.seatNumber == safeSeat &&
                it.course == safeCourse &&
                it.dietaryTags == safeDietaryTags
        }
        // A match adds one to the quantity, e.g. 2 becomes 3; otherwise a new line with quantity 1
        // is appended.
        if (idx >= 0) list[idx] = list[idx].copy(qty = list[idx].qty + 1)
        else list.add(
            CartLine(
                item = item,
                qty = 1,
                modifiers = modifiers,
                note = cleanNote,
                hold = hold,
                seatNumber = safeSeat,
                course = safeCourse,
                dietaryTags = safeDietaryTags
            )
        )
        _cart.value = list
    }

    fun changeQty(line: CartLine, delta: Int) {
        // Matches on the same fields as addToCart; a line whose quantity drops to 0 or below is
        // removed, e.g. qty 1 with delta -1.
        _cart.value = _cart.value.mapNotNull {
            if (it.item.id == line.item.id && it.modifiers == line.modifiers && it.note == line.note && it.hold == line.hold && it.seatNumber == line.seatNumber && it.course == line.course && it.dietaryTags == line.dietaryTags) {
                val newQty = it.qty + delta
                if (newQty <= 0) null else it.copy(qty = newQty)
            } else it
        }
    }

    // 座位、保留、饮食标签、加料与备注合并为一行文本
    private fun lineModifiersString(line: CartLine): String {
        val parts = mutableListOf<String>()
        // Seat 0 means no seat, so no tag is written.
        if (line.seatNumber > 0) parts.add("[Seat ${line.seatNumber}]")
        if (line.hold) parts.add("[HOLD]")
        line.dietaryTags.forEach { parts.add(DietaryTags.formatStorageTag(it)) }
        // Free modifiers show only their name; priced ones add the delta to two decimals, e.g.
        // "Bacon (+1.50)".
        line.modifiers.forEach { m ->
            parts.add(if (m.priceDelta == 0.0) m.name else "${m.name} (+${"%.2f".format(m.priceDelta)})")
        }
        if (line.note.isNotBlank()) parts.add(line.note.trim())
        // Example result: "[Seat 2], [HOLD], Bacon (+1.50), no salt".
        return parts.joinToString(", ")
    }

    /**
     * The first arguments are positional and must stay in OrderItem's parameter order.
     */
    private fun buildItems(orderId: String): List<OrderItem> = _cart.value.map { line ->
        OrderItem(
            orderId,
            line.item.name,
            line.item.price,
            line.qty,
            line.discountPct,
            line.comped,
            lineModifiersString(line),
            line.item.id,
            seatNumber = line.seatNumber,
            course = line.course,
            compReason = line.compReason
        )
    }

    /**
     * All inputs are captured before the coroutine starts, so edits made while it runs do not
     * change this order. An empty cart returns right after the error is cleared and consumes no
     * id.
     */
    fun checkout(payments: List<Payment>) {
        _checkoutError.value = null
        if (_cart.value.isEmpty()) return
        // Uses the id reserved by a previewed bill if there is one, otherwise takes a fresh id.
        val orderId = pendingBillId ?: consumeOrderId()
        pendingBillId = null
        val now = System.currentTimeMillis()
        // A copy of the cart, so resetting or editing the cart later leaves the order and receipt
        // lines unchanged.
        val lines = _cart.value.toList()
        val type = _orderType.value
        val table = resolveTable(type)
        val breakdown = billBreakdown()
        val s = settings.value
        val customerName = _customerName.value
        val customerPhone = _customerPhone.value
        val customerAddress = _customerAddress.value
        // Change handed back on cash payments
        val changeDue = round2(
            payments.filter { it.method.contains("cash", ignoreCase = true) }
                .sumOf { p -> p.cashReceived - p.amount }
                .coerceAtLeast(0.0)
        )
        // The display name is used unless it is blank, then the username, then an empty string
        // when no user is set. The result fills paidBy and servedBy and is stamped on each
        // payment.
        val paidBy = _currentUser.value?.displayName?.takeIf { it.isNotBlank() }
            ?: _currentUser.value?.username ?: ""
        viewModelScope.launch {
            // Any exception ends the block before resetCart, so the cart stays intact for a retry
            // and the message is reported instead.
            runCatching {
                val items = buildItems(orderId)
                // Every payment gets the same order id, timestamp and payer, matching the order
                // row.
                val finalPayments = payments.map { p -> p.copy(orderId = orderId, createdAt = now, paidBy = paidBy) }
                // With no payments, the joined method string is empty, so the first configured
                // payment method is used, or "Cash" if none is configured.
                val order = Order(
                    id = orderId,
                    table = table,
                    total = breakdown.total,
                    createdAt = now,
                    orderType = type,
                    taxPct = s.taxRate,
                    gratuityPct = s.autoGratuityPct,
                    tipPct = breakdown.tipPct,
                    guests = _partySize.value,
                    paymentMethod = payments.joinToString(", ") { it.method }
                        .ifEmpty { s.paymentMethods.firstOrNull() ?: "Cash" },
                    change = changeDue,
                    paidBy = paidBy,
                    savedBy = paidBy,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    customerAddress = customerAddress,
                    discount = breakdown.discount,
                    couponCode = _couponCode.value
                )
                // Dine-in tables are released once the order is paid
                val tableStatus = if (type == "Dine In") table to "free" else null
                // Loyalty booking, version bumps and the receipt all run only after this call
                // returns without throwing.
                repo.commitOrder(
                    order = order,
                    items = items,
                    payments = finalPayments,
                    stockMultiplier = -1,
                    tableUpdate = tableStatus,
                    customer = null
                )
                // Points are earned on the net amount after line and coupon discounts, clamped at
                // zero and floored. Example: subtotal 50, line discount 5, coupon 2.5 and 2 points
                // per dollar give floor(42.5 × 2) = 85.
                val earnedPoints = if (s.loyaltyEnabled && s.loyaltyPointsPerDollar > 0) {
                    floor(
                        (breakdown.subtotal - breakdown.lineDiscount - breakdown.discount)
                            .coerceAtLeast(0.0) *
                            s.loyaltyPointsPerDollar
                    ).toInt()
                } else 0
                // Redemption is all or nothing. Exactly loyaltyRedeemPoints are redeemed when the
                // current customer holds at least that many, and a missing customer counts as 0
                // points.
                val redeemPoints = if (
                    s.loyaltyEnabled &&
                    _redeemLoyaltyPoints.value &&
                    (_currentCustomer.value?.points ?: 0) >= s.loyaltyRedeemPoints
                ) {
                    s.loyaltyRedeemPoints
                } else 0
                // Loyalty is only booked for a usable phone number
                val customerPointsAfter =
                    if (customerPhone.isNotBlank() && normalizePhone(customerPhone).length >= 10) {
                    // Points are booked only when the normalized phone has at least 10 characters,
                    // and the returned record's points become the balance shown. Otherwise the
                    // known customer's balance is shown unchanged, or 0.
                    repo.applyCustomerLoyalty(
                        phoneRaw = customerPhone,
                        pointsEarned = earnedPoints,
                        pointsRedeemed = redeemPoints,
                        spentCents = Money.toCents(breakdown.total),
                        name = customerName,
                        address = customerAddress
                    ).points
                } else _currentCustomer.value?.points ?: 0
                // These counters are bumped only after a successful commit.
                _menuVersion.value += 1
                _tablesVersion.value += 1
                _customersVersion.value += 1
                // Passes each item's id with the stock value held by its cart line.
                val stockItemIds = lines.map { it.item.id }
                val stockBeforeById = lines.associate { it.item.id to it.item.stock }
                inspectStockChanges(stockItemIds, stockBeforeById)
                // Published before resetCart, so the receipt keeps the lines captured above.
                _receipt.value = Receipt(
                    id = orderId,
                    table = table,
                    lines = lines,
                    total = breakdown.total,
                    createdAt = now,
                    taxPct = s.taxRate,
                    gratuityPct = s.autoGratuityPct,
                    tipPct = breakdown.tipPct,
                    subtotal = breakdown.subtotal,
                    tax = breakdown.tax,
                    gratuity = breakdown.gratuity,
                    tip = breakdown.tip,
                    lineDiscount = breakdown.lineDiscount,
                    discount = breakdown.discount,
                    couponCode = breakdown.couponCode,
                    guests = _partySize.value,
                    payments = finalPayments,
                    change = changeDue,
                    paidBy = paidBy,
                    savedBy = paidBy,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    customerAddress = customerAddress,
                    pointsEarned = earnedPoints,
                    pointsRedeemed = redeemPoints,
                    customerPointsBalance = customerPointsAfter,
                    orderType = _orderType.value
                )
                // Cleared last, so every failure above leaves the cart in place.
                resetCart()
            }.onFailure { err ->
                CrashLog.note("pos", "结账失败：${err.message}")
                // Falls back to a fixed message when the exception has none.
                _checkoutError.value = err.message ?: "结账失败"
            }
        }
    }

    /**
     * Prices the cart the same way checkout does but saves nothing. It returns null for an empty
     * cart, and its payments are empty.
     */
    fun buildBill(): Receipt? {
        if (_cart.value.isEmpty()) return null
        val now = System.currentTimeMillis()
        val lines = _cart.value.toList()
        val table = resolveTable(_orderType.value)
        val breakdown = billBreakdown()
        val s = settings.value
        // The same earned-points formula as checkout, shown in advance.
        val earnedPoints = if (s.loyaltyEnabled && s.loyaltyPointsPerDollar > 0) {
            floor(
                (breakdown.subtotal - breakdown.lineDiscount - breakdown.discount)
                    .coerceAtLeast(0.0) *
                    s.loyaltyPointsPerDollar
            ).toInt()
        } else 0
        // The same all-or-nothing redemption rule as checkout.
        val redeemPoints = if (
            s.loyaltyEnabled &&
            _redeemLoyaltyPoints.value &&
            (_currentCustomer.value?.points ?: 0) >= s.loyaltyRedeemPoints
        ) {
            s.loyaltyRedeemPoints
        } else 0
        // The current balance, not yet adjusted for points earned or redeemed.
        val customerPointsAfter =
            (_currentCustomer.value?.points ?: 0)
        // The bill id is kept so the later checkout uses the same number
        val billId = pendingBillId ?: consumeOrderId().also { pendingBillId = it }
        // paidBy, servedBy and cashTender are not passed here. The bill shows no payer or change.
        return Receipt(
            id = billId,
            table = table,
            lines = lines,
            total = breakdown.total,
            createdAt = now,
            taxPct = s.taxRate,
            gratuityPct = s.autoGratuityPct,
            tipPct = breakdown.tipPct,
            subtotal = breakdown.subtotal,
            tax = breakdown.tax,
            gratuity = breakdown.gratuity,
            tip = breakdown.tip,
            lineDiscount = breakdown.lineDiscount,
            discount = breakdown.discount,
            couponCode = breakdown.couponCode,
            guests = _partySize.value,
            payments = emptyList(),
            customerName = _customerName.value,
            customerPhone = _customerPhone.value,
            customerAddress = _customerAddress.value,
            pointsEarned = earnedPoints,
            pointsRedeemed = redeemPoints,
            customerPointsBalance = customerPointsAfter,
        )
    }

    /**
     * Reserves an order id as a side effect and publishes the bill only when the cart is not
     * empty.
     */
    fun previewBill() {
        buildBill()?.let { _receipt.value = it }
    }


    /**
     * Clears any earlier error and does nothing on an empty cart. It reuses pendingBillId if one
     * is set, otherwise takes a fresh id, and clears pendingBillId so that id is used only once.
     */
    fun openTicket() {
        _checkoutError.value = null
        if (_cart.value.isEmpty()) return
        val orderId = pendingBillId ?: consumeOrderId()
        pendingBillId = null
        // These values are read before the coroutine starts, so cart or settings changes made
        // while the write is pending do not alter this order.
        val now = System.currentTimeMillis()
        val items = _cart.value.toList()
        val type = _orderType.value
        val table = resolveTable(type)
        val breakdown = billBreakdown()
        val snap = settings.value
        val custName = _customerName.value
        val custPhone = _customerPhone.value
        val custAddress = _customerAddress.value
        viewModelScope.launch {
            try {
                val orderItems = buildItems(orderId)
                // The order is saved unpaid. savedBy uses displayName unless it is blank or
                // null, then username, then an empty string when there is no user.
                val order = Order(orderId, table, breakdown.total, now, paid = false,
                    orderType = type, taxPct = snap.taxRate,
                    gratuityPct = snap.autoGratuityPct, tipPct = breakdown.tipPct,
                    guests = _partySize.value, paymentMethod = _paymentMethod.value,
                    savedBy = _currentUser.value?.displayName?.ifBlank { _currentUser.value?.username } ?: _currentUser.value?.username.orEmpty(),
                    customerName = custName, customerPhone = custPhone, customerAddress = custAddress,
                    discount = breakdown.discount, couponCode = breakdown.couponCode)
                // Only a Dine In ticket with a real table marks that table occupied; any other
                // ticket passes null.
                val tableAssign = if (type == "Dine In" && table != "Unseated") table to "occupied" else null
                // A customer record is built only for a Delivery order with a non-blank phone.
                val cust = if (custPhone.isNotBlank() && type == "Delivery")
                    Customer(custPhone, custName, custAddress) else null
                repo.commitOrder(order, orderItems, emptyList(), -1, tableAssign, cust)
                _menuVersion.value++
                _tablesVersion.value++
                _customersVersion.value++
                val ids = _cart.value.map { it.item.id }
                val before = _cart.value.associate { it.item.id to it.item.stock }
                inspectStockChanges(ids, before)
                resetCart()
            } catch (e: Throwable) {
                CrashLog.note("pos", "挂单失败：${e.message}")
                _checkoutError.value = e.message ?: "挂单失败"
            }
        }
    }
    /**
     * assignments holds a 1-based check number for each cart line, in cart order. An empty cart or
     * a size mismatch returns silently, and ways is clamped to 2..8.
     */
    fun splitItems(assignments: List<Int>, ways: Int) {
        _checkoutError.value = null
        val items = _cart.value.toList()
        if (items.isEmpty() || assignments.size != items.size) return
        val n = ways.coerceIn(SplitBillCalculator.MIN_WAYS, SplitBillCalculator.MAX_WAYS)
        val now = System.currentTimeMillis()
        val type = _orderType.value
        val table = resolveTable(type)
        val snap = settings.value
        val custName = _customerName.value
        val custPhone = _customerPhone.value
        val custAddress = _customerAddress.value
        val staff = _currentUser.value?.displayName?.ifBlank { _currentUser.value?.username }
            ?: _currentUser.value?.username.orEmpty()
        val editId = _editingOrderId.value
        // 分组：把每个品项按 assignment(1..n) 归桶
        val buckets = List(n) { mutableListOf<CartLine>() }
        items.forEachIndexed { i, line ->
            val idx = (assignments[i] - 1).coerceIn(0, n - 1)
            buckets[idx].add(line)
        }
        val splits = mutableListOf<SplitCheck>()
        buckets.forEachIndexed { idx, bucket ->
            if (bucket.isEmpty()) return@forEachIndexed
            // The subtotal is net of line discounts and comps; the tip, as on the bill, is taken
            // on gross. Example: a subtotal of 20.00 with tax rate 0.08 gives 1.60 tax. If the
            // party is larger than autoGratuityMinGuests and the gratuity rate is 0.18, the tip is
            // 3.60 and the total is 25.20.
            val subtotal = round2(bucket.sumOf { lineNet(it) })
            val taxAmt = round2(subtotal * snap.taxRate)
            val tip = if (_partySize.value > snap.autoGratuityMinGuests) round2(bucket.sumOf { lineGross(it) } * snap.autoGratuityPct) else 0.0
            val total = round2(subtotal + taxAmt + tip)
            // When editing, the first bucket keeps the original id, creation time and saved-by
            // name, and carries the whole bill's discount, coupon and tipAmount. If that bucket is
            // empty, every check gets a new id.
            if (editId != null && idx == 0) {
                // 第一笔复用原单号
                val breakdown = billBreakdown()
                val oItems = bucket.map {
                    OrderItem(editId, it.item.name, it.item.price, it.qty,
                        discountPct = it.discountPct, comped = it.comped,
                        modifiers = lineModifiersString(it), menuItemId = it.item.id,
                        seatNumber = it.seatNumber, course = it.course,
                        compReason = it.compReason)
                }
                val order = Order(editId, table, total, _editingCreatedAt.value, paid = false,
                    orderType = type, taxPct = snap.taxRate, gratuityPct = snap.autoGratuityPct,
                    tipPct = breakdown.tipPct, guests = _partySize.value,
                    paymentMethod = _paymentMethod.value,
                    savedBy = _editingSavedBy.value, customerName = custName,
                    customerPhone = custPhone, customerAddress = custAddress,
                    splitGroup = "Check 1", discount = breakdown.discount,
                    couponCode = breakdown.couponCode)
                splits.add(SplitCheck(order, oItems))
            } else {
                // Each of these checks gets a new id, the current time and the current staff name,
                // with no discount, coupon or tipAmount.
                val newId = consumeOrderId()
                val oItems = bucket.map {
                    OrderItem(newId, it.item.name, it.item.price, it.qty,
                        discountPct = it.discountPct, comped = it.comped,
                        modifiers = lineModifiersString(it), menuItemId = it.item.id,
                        seatNumber = it.seatNumber, course = it.course,
                        compReason = it.compReason)
                }
                val order = Order(newId, table, total, now, paid = false,
                    orderType = type, taxPct = snap.taxRate, gratuityPct = snap.autoGratuityPct,
                    guests = _partySize.value, savedBy = staff,
                    customerName = custName, customerPhone = custPhone, customerAddress = custAddress,
                    splitGroup = "Check ${idx + 1}")
                splits.add(SplitCheck(order, oItems))
            }
        }
        viewModelScope.launch {
            try {
                // The third argument is true only for a new ticket. A table name is passed only
                // for Dine In with a real table.
                repo.splitTicket(splits, editId, editId == null,
                    occupyTable = if (type == "Dine In" && table != "Unseated") table else null)
                // After an edit the editing id is cleared; for a new ticket _menuVersion is bumped
                // instead.
                if (editId != null) _editingOrderId.value = null else _menuVersion.value++
                _ticketsVersion.value++
                _tablesVersion.value++
                _customersVersion.value++
                resetCart()
            } catch (e: Throwable) {
                CrashLog.note("pos", "拆单失败：${e.message}")
                _checkoutError.value = e.message ?: "拆单失败"
            }
        }
    }

    fun mergeTickets(sourceIds: List<String>, targetId: String) {
        viewModelScope.launch {
            repo.mergeTickets(sourceIds, targetId)
            // Counters change only after the repository call returns, so if it throws, neither
            // counter moves and publishIfAuto is skipped.
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    /**
     * Transfer a single ticket to another table/destination.
     */
    fun transferTicket(orderId: String, newTable: String) {
        viewModelScope.launch {
            repo.transferTicket(orderId, newTable)
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    fun transferTable(fromTable: String, toTable: String) {
        viewModelScope.launch {
            repo.transferTable(fromTable, toTable)
            // Checked after the move so a selection of fromTable follows its tickets to toTable;
            // other selections stay untouched.
            if (_selectedTable.value == fromTable) _selectedTable.value = toTable
            if (_table.value == fromTable) _table.value = toTable
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    /**
     * mergeTicketsIntoSingleOrder defaults to true and is passed straight to the repository.
     */
    fun mergeTables(sourceTable: String, targetTable: String, mergeTicketsIntoSingleOrder: Boolean = true) {
        viewModelScope.launch {
            repo.mergeTables(sourceTable, targetTable, mergeTicketsIntoSingleOrder)
            if (_selectedTable.value == sourceTable) _selectedTable.value = targetTable
            if (_table.value == sourceTable) _table.value = targetTable
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    // Helper to decide table text based on order type
    private fun resolveTable(type: String): String = when (type) {
        "Dine In" -> _table.value.ifBlank { "Unseated" }
        "To Go" -> "To Go"
        "Delivery" -> "Delivery"
        else -> _table.value.ifBlank { "Takeaway" }
    }


    internal suspend fun recallOrder(order: Order, items: List<OrderItem>) {
        // Rows that share name, modifiers, seat and course become one cart line. For example, two
        // burger rows of qty 1 and 2 with identical modifiers on seat 1 become a single line of
        // qty 3. Other fields come from the first row of each group.
        val lines = items.groupBy { "${it.itemName}|${it.modifiers}|${it.seatNumber}|${it.course}" }.map { (_, lineItems) ->
            val oi = lineItems.first()
            val name = oi.itemName
            val modifiersText = oi.modifiers
            // Older orders carry the seat only as a "[Seat N]" tag in the modifiers text.
            val resolvedSeat = if (oi.seatNumber > 0) oi.seatNumber else
                Regex("""\[Seat\s+(\d+)\]""").find(modifiersText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val isHoldLine = com.example.restaurantpos.data.KitchenModifiers.isHold(modifiersText)
            val tags = com.example.restaurantpos.data.DietaryTags.extractFromModifiers(modifiersText)
            val cleanText = com.example.restaurantpos.data.KitchenModifiers.cleanNonDietaryForDisplay(modifiersText)
            // A name that is no longer on the menu still yields an item, built from the saved
            // price by findMenuItem.
            val resolved = findMenuItem(name, oi.price)
            val qty = lineItems.sumOf { it.qty }
            // A line counts as comped only when every merged row was comped, and a comped line
            // carries no percent discount.
            val isComped = lineItems.all { it.comped }
            val pct = if (isComped) 0.0 else oi.discountPct
            CartLine(
                resolved, qty, pct, isComped, parseModifiers(cleanText),
                hold = isHoldLine, seatNumber = resolvedSeat, course = oi.course,
                compReason = oi.compReason, dietaryTags = tags
            )
        }

        _cart.value = lines
        _orderEntryStep.value = 2
        _editingOrderId.value = order.id
        _editingCreatedAt.value = order.createdAt
        _editingSavedBy.value = order.savedBy
        _table.value = if (order.orderType == "Dine In") order.table else ""
        // Only dine-in orders keep a table, and the "Unseated" placeholder never becomes a
        // selected table.
        _selectedTable.value = order.table.takeIf { order.orderType == "Dine In" && it != "Unseated" }
        _orderType.value = order.orderType
        // A saved guest count of 0 or less is restored as 1.
        _partySize.value = order.guests.coerceAtLeast(1)
        _paymentMethod.value = order.paymentMethod.ifBlank { settings.value.paymentMethods.firstOrNull() ?: "Cash" }
        _customerName.value = order.customerName
        _customerPhone.value = order.customerPhone
        _customerAddress.value = order.customerAddress
        _redeemLoyaltyPoints.value = false
        if (order.customerPhone.isNotBlank()) {
            // The lookup is launched in viewModelScope, so it finishes separately from this call.
            viewModelScope.launch { recallOrderCustomer(order) }
        } else {
            _currentCustomer.value = null
        }
        // A negative saved tip is restored as 0%.
        _tipPct.value = order.tipPct.coerceAtLeast(0.0)
        val recalledCode = order.couponCode.trim()
        val recalledCoupon = recalledCode
            .takeIf { it.isNotBlank() }
            ?.let { repo.findCoupon(it) }
        // A coupon code that no longer resolves is dropped and logged; the cart is still restored.
        if (recalledCode.isNotBlank() && recalledCoupon == null) {
            CrashLog.note("pos", "挂单 ${order.id} 的券 $recalledCode 已失效，已清除")
        }
        _coupon.value = recalledCoupon
        _couponCode.value = recalledCoupon?.code ?: ""
        // The saved order-level discount is an amount; convert it back to a percent of the
        // recalled subtotal. No percent is carried alongside a coupon.
        val subtotal = round2(_cart.value.sumOf { lineNet(it) })
        _orderDiscountPct.value = if (recalledCoupon == null && order.discount > 0.0 && subtotal > 0.0)
            round2((order.discount / subtotal * 100.0).coerceIn(0.0, 100.0)) else 0.0
    }

    /**
     * An unknown name gets a placeholder item whose id is the name, with the saved price and an
     * empty category.
     */
    private suspend fun findMenuItem(name: String, fallbackPrice: Double): MenuItem =
        repo.findMenuItemByName(name)
            ?: MenuItem(id = name, name = name, price = fallbackPrice, category = "")

    /**
     * Returns new minus old quantity for each menu item id. For example, old rows of 3×A and a
     * cart of 1×A and 2×B give (A, -2) and (B, 2). Old rows with a blank item id and cart lines
     * whose item stock is negative are left out.
     */
    private suspend fun editingStockDeltas(newLines: List<CartLine>, orderId: String): List<Pair<String, Int>> {
        val old = repo.getItemsForOrder(orderId)
            .filter { it.menuItemId.isNotBlank() }
            .groupingBy { it.menuItemId }
            .fold(0) { acc, oi -> acc + oi.qty }
        val newer = newLines
            .filter { it.item.stock >= 0 }
            .groupingBy { it.item.id }
            .fold(0) { acc, line -> acc + line.qty }

        // Ids from both sides are merged without duplicates, and pairs whose quantity is unchanged
        // are dropped.
        return (old.keys + newer.keys).mapNotNull { id ->
            val delta = (newer[id] ?: 0) - (old[id] ?: 0)
            if (delta != 0) id to delta else null
        }
    }

    /** Parses "Name (+1.50), Other (-0.50), Plain" into modifiers; the price part is optional. */
    private fun parseModifiers(text: String): List<SelectedModifier> {
        if (text.isBlank()) return emptyList()
        // The name group is lazy, so an optional trailing " (+n)" or " (-n)" becomes the price.
        // For example, "Cheese (+1.50)" gives Cheese at 1.5, and "Plain" leaves groups 2 and 3
        // empty.
        val regex = Regex("^(.*?)(?: \\((\\+|\\-)([0-9.]+)\\))?$")
        // Splitting on ", " means a name that itself contains ", " becomes two modifiers.
        return text.split(", ").mapNotNull { part ->
            val match = regex.matchEntire(part.trim()) ?: return@mapNotNull null
            val name = match.groupValues[1].trim()
            // Blank or unmatched parts are dropped, so "A, , B" yields two modifiers.
            if (name.isEmpty()) return@mapNotNull null
            var price = 0.0
            if (match.groupValues[2].isNotEmpty()) {
                val sign = if (match.groupValues[2] == "-") -1.0 else 1.0
                // A number that does not parse, such as "1.2.3", counts as 0.0 instead of failing.
                price = (match.groupValues[3].toDoubleOrNull() ?: 0.0) * sign
            }
            SelectedModifier(name, "", name, price)
        }
    }

    /** Loads a saved order into the cart and re-applies its coupon, if any. */
    fun recall(order: Order) {
        viewModelScope.launch {
            val items = repo.getItemsForOrder(order.id)
            recallOrder(order, items)
            // With no stored coupon code, the coupon state is left as it was.
            if (order.couponCode.isBlank()) return@launch
            val found = repo.findCoupon(order.couponCode)
            // An unknown code is ignored. A found coupon stores its own code, not the text saved
            // on the order.
            if (found != null) {
                _coupon.value = found
                _couponCode.value = found.code
            }
        }
    }

    /** Saves the cart over the order being edited, applying only the stock difference. */
    fun updateEditing() {
        _checkoutError.value = null
        val id = _editingOrderId.value
        // Returns silently with no error when nothing is being edited or the cart is empty.
        if (id == null || _cart.value.isEmpty()) return
        // These values are captured before launching. The cart, party size, payment method and
        // savedBy are read later, inside the coroutine.
        val table = resolveTable(_orderType.value)
        val total = billBreakdown().total
        val createdAt = _editingCreatedAt.value
        val type = _orderType.value
        val b = billBreakdown()
        val s = settings.value
        val custName = _customerName.value
        val custPhone = _customerPhone.value
        val custAddress = _customerAddress.value
        viewModelScope.launch {
            try {
                val items = buildItems(id)
                val deltas = editingStockDeltas(_cart.value, id)
                val order = Order(
                    id = id, table = table, total = total, createdAt = createdAt, paid = false,
                    orderType = type, taxPct = s.taxRate, gratuityPct = s.autoGratuityPct,
                    tipPct = b.tipPct, guests = _partySize.value, paymentMethod = _paymentMethod.value,
                    savedBy = _editingSavedBy.value,
                    customerName = custName, customerPhone = custPhone, customerAddress = custAddress,
                    discount = b.discount, couponCode = b.couponCode,
                )
                // A customer is saved only for Delivery orders with a non-blank phone.
                val customer = if (custPhone.isNotBlank() && type == "Delivery") {
                    Customer(custPhone, custName, custAddress)
                } else {
                    null
                }
                // The order is committed as unpaid with no payments, and only stock differences
                // are applied.
                repo.commitOrderEdit(order, items, emptyList<Payment>(), deltas, null, customer)
                // The menu is reloaded only when the edit changed stock.
                if (deltas.isNotEmpty()) {
                    _menuVersion.value++
                    inspectStockChanges(
                        _cart.value.map { it.item.id },
                        _cart.value.associate { it.item.id to it.item.stock },
                    )
                }
                _ticketsVersion.value++
                _customersVersion.value++
                resetCart()
            } catch (e: Throwable) {
                // Catches any Throwable, logs it, and shows its message or a fixed fallback when
                // there is none.
                CrashLog.note("pos", "保存失败：" + e.message)
                _checkoutError.value = e.message ?: "保存失败"
            }
        }
    }

    /**
     * Restores the entry defaults and bumps _ticketsVersion. It leaves _receipt, _editingCreatedAt
     * and _editingSavedBy untouched.
     */
    private fun resetCart() {
        pendingBillId = null
        _cart.value = emptyList()
        _activeSeat.value = 0
        _editingOrderId.value = null
        _selectedTable.value = null
        _table.value = ""
        _orderType.value = "Dine In"
        _partySize.value = 1
        _tipPct.value = 0.0
        _orderDiscountPct.value = 0.0
        _coupon.value = null
        _couponCode.value = ""
        // The first configured method becomes the default, and "Cash" is used when the settings
        // list none.
        _paymentMethod.value = settings.value.paymentMethods.firstOrNull() ?: "Cash"
        _customerName.value = ""; _customerPhone.value = ""; _customerAddress.value = ""
        _currentCustomer.value = null
        _redeemLoyaltyPoints.value = false
        _orderEntryStep.value = 0
        _ticketsVersion.value++
    }

    fun clearReceipt() { _receipt.value = null }

    /** 编辑点单落地：整张单以原 orderId 提交（可增删改菜）。 */
    fun payEditing(payments: List<Payment>) {
        // The error is cleared before the early returns, so a call ignored for lacking an edit id
        // or cart still clears a stale message.
        _checkoutError.value = null
        val editId = _editingOrderId.value ?: return
        if (_cart.value.isEmpty()) return
        val table = resolveTable(_orderType.value)
        val createdAt = _editingCreatedAt.value
        val calc = billBreakdown()
        val s = settings.value
        val type = _orderType.value
        val (cName, cPhone, cAddress) = listOf(_customerName.value, _customerPhone.value, _customerAddress.value)
        // Sums cashReceived minus amount over payments whose method contains "cash" in any case,
        // floored at zero. For example, 50.00 given on 42.50 gives 7.50.
        val changeDue = round2(
            payments.filter { it.method.contains("cash", ignoreCase = true) }
                .sumOf { it.cashReceived - it.amount }.coerceAtLeast(0.0)
        )
        // Uses the display name unless it is blank, then the username, then an empty string.
        val payBy = _currentUser.value?.displayName?.takeIf { !it.isBlank() } ?: _currentUser.value?.username ?: ""
        // This snapshot keeps the receipt lines and the stock check intact after resetCart empties
        // _cart.
        val cart = _cart.value.toList()
        viewModelScope.launch {
            runCatching {
                val items = buildItems(editId)
                val stockDeltas = editingStockDeltas(cart, editId)
                // Every payment row is tagged with the edited order id, the time of payment and the
                // paying user.
                val payRows = payments.map { it.copy(orderId = editId, createdAt = System.currentTimeMillis(), paidBy = payBy) }
                val order = Order(
                    id = editId, table = table, total = calc.total, createdAt = createdAt, paid = true,
                    taxPct = s.taxRate, gratuityPct = s.autoGratuityPct, tipPct = calc.tipPct,
                    guests = _partySize.value,
                    paymentMethod = payments.joinToString(", ") { it.method }.ifEmpty { s.paymentMethods.firstOrNull() ?: "Cash" },
                    change = changeDue, savedBy = _editingSavedBy.value, paidBy = payBy,
                    customerName = cName, customerPhone = cPhone, customerAddress = cAddress, orderType = type,
                    discount = calc.discount, couponCode = calc.couponCode,
                )
                // Only dine-in orders release their table, marking it "free". Other order types
                // pass null.
                val seating = if (type == "Dine In") table to "free" else null
                repo.commitOrderEdit(order, items, payRows, stockDeltas, seating, null)

                // 订单落库后（需 orderId/总额），按商家开关累计会员积分、更新累计消费 + 兑换扣分。
                val pointsEarned = if (s.loyaltyEnabled && s.loyaltyPointsPerDollar > 0.0)
                    // Points come from the subtotal after line and order discounts, floored at
                    // zero and then truncated. For example, (50 − 5 − 3) × 1.5 gives 63.
                    floor((calc.subtotal - calc.lineDiscount - calc.discount).coerceAtLeast(0.0) * s.loyaltyPointsPerDollar).toInt()
                else 0
                // A customer that is null counts as having 0 points.
                val canRedeem = s.loyaltyEnabled && (_currentCustomer.value?.points ?: 0) >= s.loyaltyRedeemPoints
                val pointsRedeemed = if (_redeemLoyaltyPoints.value && canRedeem) s.loyaltyRedeemPoints else 0
                // Starts from the in-memory customer points and is replaced by the repository
                // result when loyalty is applied.
                var pointsNow = _currentCustomer.value?.points ?: 0
                // Loyalty is saved only for a phone whose normalized form has at least 10
                // characters. Otherwise the receipt still shows pointsEarned, but nothing is
                // written.
                if (!(cPhone.isBlank() || normalizePhone(cPhone).length < 10)) {
                    val customer = repo.applyCustomerLoyalty(
                        phoneRaw = cPhone, pointsEarned = pointsEarned, pointsRedeemed = pointsRedeemed,
                        spentCents = Money.toCents(calc.total),
                        name = cName, address = cAddress,
                    )
                    pointsNow = customer.points
                }
                // The menu is read again only when stock changed. inspectStockChanges receives the
                // item ids and the stock values held in the cart snapshot.
                if (stockDeltas.isNotEmpty()) { _menuVersion.value++; inspectStockChanges(cart.map { it.item.id }, cart.associate { it.item.id to it.item.stock }) }
                _tablesVersion.value++; _customersVersion.value++
                _receipt.value = Receipt(
                    id = editId, table = table, lines = cart, total = calc.total,
                    createdAt = createdAt, taxPct = s.taxRate, gratuityPct = s.autoGratuityPct, tipPct = calc.tipPct,
                    subtotal = calc.subtotal, tax = calc.tax, gratuity = calc.gratuity, tip = calc.tip,
                    lineDiscount = calc.lineDiscount, discount = calc.discount, couponCode = calc.couponCode,
                    guests = _partySize.value, payments = payRows,
                    change = changeDue, savedBy = _editingSavedBy.value, paidBy = payBy,
                    customerName = cName, customerPhone = cPhone, customerAddress = cAddress,
                    pointsEarned = pointsEarned, pointsRedeemed = pointsRedeemed, customerPointsBalance = pointsNow,
                    orderType = _orderType.value,
                )
                // Runs after the receipt is published, so the popup survives the cleared cart.
                resetCart()
            }.onFailure { err ->
                CrashLog.note("pos", "改单失败：${err.message}")
                // Falls back to a fixed message when the exception has no message.
                _checkoutError.value = err.message ?: "改单失败"
            }
        }
    }

    suspend fun refundOrder(orderId: String, reason: String): FlipOutcome {
        _orderActionError.value = null
        if (!canRefund) {
            _orderActionError.value = "\u6ca1\u6709\u9000\u6b3e\u6743\u9650"
            CrashLog.note("pos", "\u9000\u6b3e\u88ab\u62d2\uff1a\u6ca1\u6709\u9000\u6b3e\u6743\u9650 (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        // With no current user the refund still runs, with an empty username.
        val result = repo.refundOrderWithStock(orderId, _currentUser.value?.username ?: "", reason)
        // Both counters rise before the result is checked, so they change even when nothing was
        // refunded.
        _menuVersion.value += 1
        _ordersVersion.value += 1
        // A result of 0 counts as no change, and any other value counts as committed; for example,
        // a result of 1 returns COMMITTED.
        if (result == 0) {
            // flipFailure may return null, and then the fixed fallback text is used.
            val message = StateMessageRules.flipFailure(result, "\u9000\u6b3e") ?: "\u9000\u6b3e\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u9000\u6b3e\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    fun deletePaidOrder(orderId: String) {
        // Without permission it returns silently, leaving any earlier error in place and touching
        // no counters.
        if (!canDeletePaid) return
        _orderActionError.value = null
        // Runs in viewModelScope, so the caller gets no result and a failure shows only through
        // _orderActionError.
        viewModelScope.launch {
            val result = repo.deletePaidOrder(orderId)
            if (result == 0) {
                _orderActionError.value = "\u8fd9\u5f20\u5355\u4e0d\u5b58\u5728\u6216\u4e0d\u662f\u5df2\u4ed8\u6b3e\u5355\uff0c\u672a\u505a\u4efb\u4f55\u6539\u52a8"
                CrashLog.note("pos", "\u5220\u9664\u5931\u8d25\uff1a\u8fd9\u5f20\u5355\u4e0d\u5b58\u5728\u6216\u4e0d\u662f\u5df2\u4ed8\u6b3e\u5355\uff0c\u672a\u505a\u4efb\u4f55\u6539\u52a8 (orderId=$orderId)")
            }
            // All three counters are bumped even when result is 0.
            _menuVersion.value += 1
            _ordersVersion.value += 1
            _ticketsVersion.value += 1
        }
    }

    /**
     * Follows the same flow as refundOrder, but calls voidOrderWithStock with true, and reason
     * defaults to empty.
     */
    suspend fun voidPaidOrder(orderId: String, reason: String = ""): FlipOutcome {
        _orderActionError.value = null
        if (!canRefund) {
            _orderActionError.value = "\u6ca1\u6709\u4f5c\u5e9f\u6743\u9650"
            CrashLog.note("pos", "\u4f5c\u5e9f\u88ab\u62d2\uff1a\u6ca1\u6709\u4f5c\u5e9f\u6743\u9650 (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        val result = repo.voidOrderWithStock(orderId, _currentUser.value?.username ?: "", true, reason)
        _menuVersion.value += 1
        _ordersVersion.value += 1
        if (result == 0) {
            val message = StateMessageRules.flipFailure(result, "\u4f5c\u5e9f") ?: "\u4f5c\u5e9f\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u4f5c\u5e9f\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    // Without refund permission, a supervisor PIN must authorize the void.
    suspend fun voidPaidOrderWithPin(orderId: String, pin: String, reason: String = ""): FlipOutcome {
        _orderActionError.value = null
        // When canRefund is true the PIN is not checked. Otherwise a rejected PIN returns
        // PIN_REJECTED, setting no error and leaving the counters unchanged.
        if (!canRefund) {
            if (!authorizeSupervisor(pin)) return FlipOutcome.PIN_REJECTED
        }
        val result = repo.voidOrderWithStock(orderId, _currentUser.value?.username ?: "", true, reason)
        _menuVersion.value += 1
        _ordersVersion.value += 1
        if (result == 0) {
            val message = StateMessageRules.flipFailure(result, "\u4f5c\u5e9f") ?: "\u4f5c\u5e9f\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u4f5c\u5e9f\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    // ── Refund; without refund permission a supervisor PIN must authorize it ──
    suspend fun refundWithPin(orderId: String, pin: String, reason: String = ""): FlipOutcome {
        _orderActionError.value = null
        // Uses the same gate as voidPaidOrderWithPin; after it, the refund path matches
        // refundOrder.
        if (!canRefund) {
            if (!authorizeSupervisor(pin)) return FlipOutcome.PIN_REJECTED
        }
        val result = repo.refundOrderWithStock(orderId, _currentUser.value?.username ?: "", reason)
        _menuVersion.value += 1
        _ordersVersion.value += 1
        if (result == 0) {
            val message = StateMessageRules.flipFailure(result, "\u9000\u6b3e") ?: "\u9000\u6b3e\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u9000\u6b3e\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    suspend fun loadOrderItems(orderId: String): List<OrderItem> {
        // Runs the repository read on the IO dispatcher, so it can be called from the main thread,
        // and it changes no flow.
        return withContext(Dispatchers.IO) {
            repo.getItemsForOrder(orderId)
        }
    }

    suspend fun getPayments(orderId: String): List<Payment> = withContext(Dispatchers.IO) {
        repo.getPayments(orderId)
    }

    suspend fun loadTransactionHistory(
        startMillis: Long? = null,
        limit: Int = 300,
    ): List<Order> = withContext(Dispatchers.IO) {
        repo.getTransactionHistory(startMillis, limit)
    }

    suspend fun buildOrderHistoryExport(
        orders: List<Order>,
        format: OrderHistoryExportFormat,
        rangeFilter: String,
        statusFilter: String,
        searchQuery: String,
    ): String = withContext(Dispatchers.IO) {
        exportOrderHistory(orders, format, rangeFilter, statusFilter, searchQuery)
    }

    suspend fun loadKitchenTickets(): List<KitchenTicket> =
        withContext(Dispatchers.IO) { repo.getKitchenTickets() }

    fun setKitchenLineDone(lineId: Long, done: Boolean) {
        viewModelScope.launch {
            repo.setKitchenLineDone(lineId, done)
            // Incremented only after the repository write returns, so a reload triggered by the
            // new version sees the change.
            _ticketsVersion.value++
        }
    }

    fun setTicketAllLinesDone(orderId: String, done: Boolean) {
        viewModelScope.launch {
            repo.setTicketAllLinesDone(orderId, done)
            _ticketsVersion.value++
        }
    }

    fun updateCategoryPrinter(category: String, stationId: String) {
        val current = settings.value
        // Copies the map so the settings object still held in the flow is not altered before
        // saveSettings receives the new one.
        val map = current.categoryPrinters.toMutableMap()
        // A blank station id clears the routing: for example stationId "" removes the category's
        // entry, while "grill" maps that category to the grill station.
        if (stationId.isBlank()) {
            map.remove(category)
        } else {
            map[category] = stationId
        }
        saveSettings(current.copy(categoryPrinters = map))
    }

    fun saveKitchenStations(stations: List<KitchenPrinterStation>) {
        // Replaces the whole station list rather than merging it with the existing one.
        saveSettings(settings.value.copy(kitchenStations = stations))
    }

    suspend fun printKitchenTicket(
        context: Context,
        order: Order,
        items: List<OrderItem>,
    ): KitchenPrintResult = withContext(Dispatchers.IO) {
        val menuItems = repo.getMenu()
        // Settings are read once, so every station in this print uses the same routing even if
        // settings change meanwhile.
        val current = settings.value
        printKitchenTicketsMultiStation(context, order, items, current, menuItems)
    }

    fun fireKitchenLine(lineId: Long) {
        viewModelScope.launch {
            repo.fireKitchenLine(lineId)
            _ticketsVersion.value++
        }
    }

    fun fireAllKitchenLines(orderId: String) {
        viewModelScope.launch {
            repo.fireAllKitchenLines(orderId)
            _ticketsVersion.value++
        }
    }


    /**
     * Reads that course's items after calling repo.fireCourse, so the chits show the rows as
     * fired; chits print only when a context is passed, the order exists and the course has at
     * least one item.
     */
    fun fireCourse(orderId: String, course: Int, context: Context? = null) {
        viewModelScope.launch {
            val order = repo.getOrder(orderId)
            repo.fireCourse(orderId, course)
            val items = repo.getItemsForOrder(orderId).filter { it.course == course }
            _ticketsVersion.value += 1
            if (context != null && order != null && items.isNotEmpty()) {
                val menu = repo.getMenu()
                printCourseFireChitsMultiStation(context, order, course, items, settings.value, menu)
            }
        }
    }

    /**
     * Makes a new formatter on each call, using the default locale and the device time zone.
     */
    fun formatTime(ts: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return fmt.format(Date(ts))
    }

    /**
     * Returns null only when the order has no item rows and its id starts with "ORD-"; an order
     * with any other id still yields a receipt with no lines.
     */
    suspend fun receiptFromOrder(order: Order): Receipt? = withContext(Dispatchers.IO) {
        val orderItems = repo.getItemsForOrder(order.id)
        if (orderItems.isEmpty() && order.id.startsWith("ORD-")) return@withContext null
        // Rows that share name, modifiers, seat and course merge into one line with their
        // quantities added, so two rows of qty 1 and 2 become a single line of qty 3.
        val grouped = orderItems
            .groupBy { listOf(it.itemName, it.modifiers, it.seatNumber, it.course).joinToString("|") }
            .values
            .map { rows ->
                val first = rows.first()
                // Fall back to a "[Seat N]" tag in the modifiers when the row has no seat number
                val seatNum = first.seatNumber.takeIf { it > 0 }
                    ?: Regex("""\[Seat\s+(\d+)\]""").find(first.modifiers)?.groupValues?.get(1)?.toIntOrNull()
                    ?: 0
                val isHold = KitchenModifiers.isHold(first.modifiers)
                CartLine(
                    item = findMenuItem(first.itemName, first.price),
                    qty = rows.sumOf { it.qty },
                    discountPct = if (rows.all { it.comped }) 0.0 else first.discountPct,
                    comped = rows.all { it.comped },
                    modifiers = parseModifiers(KitchenModifiers.cleanForDisplay(first.modifiers)),
                    hold = isHold,
                    seatNumber = seatNum,
                    course = first.course,
                    compReason = first.compReason
                )
            }
        // The subtotal is gross, before line discounts. Gratuity and tip multiply it directly by
        // the stored percentage, while tax applies to it after line and order discounts, so a
        // gross of 40.00 with no discounts and taxPct 0.08 gives 3.2.
        val gross = grouped.sumOf { lineGross(it) }
        val disc = round2(gross - grouped.sumOf { lineNet(it) })
        val sub = gross
        val tax = round2((sub - disc - order.discount).coerceAtLeast(0.0) * order.taxPct)
        val grat = round2(sub * order.gratuityPct)
        val tip = round2(sub * order.tipPct)
        val pays = repo.getPayments(order.id)
        // When no payment rows are stored, one payment is built from the order's own method, total
        // and payer.
        val payList = if (pays.isNotEmpty()) pays else {
            listOf(Payment(order.id, order.paymentMethod, order.total, createdAt = order.createdAt, paidBy = order.paidBy))
        }
        Receipt(order.id, order.table, grouped, order.total, order.createdAt, order.taxPct, order.gratuityPct,
            order.tipPct, sub, tax, grat, tip, disc, order.discount, order.couponCode, order.guests, payments = payList,
            change = order.change, savedBy = order.savedBy, paidBy = order.paidBy,
            customerName = order.customerName, customerPhone = order.customerPhone, customerAddress = order.customerAddress,
            orderType = order.orderType)
    }


    /**
     * 立即把当前门店状态快照推送到点单网站。
     * 返回 (ok, msg)：ok=是否成功；msg=给用户展示的简短文案。
     * 同步成功时同时更新 _lastCloudSyncTime。
     */
    suspend fun pushStateSnapshotToCloud(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val s = settings.value
        // Returns before any snapshot or network work when either value is blank.
        if (s.siteUrl.isBlank() || s.sitePublishKey.isBlank()) {
            return@withContext false to "未配置站点地址或口令"
        }
        try {
            val body = RemoteControl.stateSnapshot(repo.context, repo, s)
            val ok = OnlineOrderClient.pushState(s.siteUrl, s.sitePublishKey, body)
            if (ok) {
                // Set only when pushState reports success; a failed push or an exception keeps the
                // previous time.
                _lastCloudSyncTime.value = System.currentTimeMillis()
                true to "同步成功"
            } else false to "云端返回失败"
        } catch (e: Exception) {
            // Exceptions with a null message fall back to the generic network text.
            false to (e.message ?: "网络连接失败")
        }
    }

    /**
     * 把当前菜单发布到「点单网站」，扫码点餐网页读取它展示与下单。需先在设置里配置 站点地址 + 发布口令。
     * 结果以 "✓ "/"✗ " 加发布返回的文案写入 _publishStatus。
     */
    suspend fun publishMenuToSite(): com.example.restaurantpos.net.SitePublisher.Result {
        val s = settings.value
        _publishStatus.value = "正在发布…"
        val url = s.siteUrl
        val key = s.sitePublishKey
        // 发布内容：菜单 + 分类 + 门店设置；点单网页据此展示。
        val r = com.example.restaurantpos.net.SitePublisher.publish(
            url, key,
            com.example.restaurantpos.net.SitePublisher.payload(
                repo.getMenu(), repo.getCategories(), s,
                android.os.Build.MODEL ?: "android"
            )
        )
        // A failed publish still reaches this line, because failure is read from r.ok rather than
        // thrown.
        _publishStatus.value = if (r.ok) "✓ ${r.message}" else "✗ ${r.message}"
        // 发布失败且已配置站点：写本机日志，便于导出排查。口令不入账。
        if (!r.ok && url.isNotBlank() && key.isNotBlank())
            com.example.restaurantpos.data.CrashLog.note("publish", "发布到点单网站失败：" + r.message)
        return r
    }

    /**
     * 从数据库取最近 30 条线上单刷新列表；出错时置为空列表。
     */
    suspend fun refreshOnlineOrders() {
        // Any failure replaces the list with an empty one rather than keeping the old rows.
        onlineOrders.value = runCatching { repo.recentOnlineOrders(30) }.getOrElse { emptyList() }
    }

    /** 区间线上单统计。异常兜底空统计。 */
    suspend fun onlineStats(from: Long, to: Long): PosRepository.OnlineStats =
        runCatching { repo.onlineStats(from, to) }
            .getOrElse { PosRepository.OnlineStats(0, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0) }

    /** 改订单状态，之后立即重新拉列表刷新显示。 */
    suspend fun setOnlineOrderStatus(
        no: String, status: String, error: String = "",
        cash: Double? = null, synced: Boolean? = null
    ) {
        // If this throws, the refresh below is skipped and the exception reaches the caller.
        repo.setOnlineOrderStatus(no, status, error, cash, synced)
        refreshOnlineOrders()
    }


    /**
     * `runCatching` turns any exception from reporting or storing into a failed `Result`; on
     * failure the status shows the message, or the class name if there is none, and the error goes
     * to `CrashLog`.
     */
    suspend fun markOnlineOrderDone(no: String, cashCollected: Double): Result<Unit> =
        runCatching {
            markOnlineOrderDoneInner(no, cashCollected)
        }.onFailure { e ->
            _onlineStatus.value = "登记失败：${e.message ?: e.javaClass.simpleName}"
            CrashLog.note("online", "登记送达失败：$no", e)
        }

    /**
     * 记录一张在线单的销售。
     * 返回一个 Result 以便上层给出成败提示。
     */
    suspend fun recordOnlineSale(o: OnlineOrderClient.Order): Result<Unit> = runCatching {
        repo.recordOnlineSale(o)
    }

    // Reports the order as done to the site, stores it locally (with whether the
    // site accepted it), then refreshes the online orders.
    private suspend fun markOnlineOrderDoneInner(no: String, cashCollected: Double) {
        val s = settings.value
        val ok = OnlineOrderClient.reportStatus(
            s.siteUrl, s.sitePublishKey, no, "done", cashCollected = cashCollected
        )
        // Stored even when the site report fails; `synced` records whether `ok` was true.
        repo.setOnlineOrderStatus(no, "done", synced = ok, cashCollected = cashCollected)
        _ticketsVersion.value = _ticketsVersion.value + 1
        // The amount is formatted to two decimals, so 12.5 shows as 12.50.
        _onlineStatus.value = if (ok) "已登记送达：$no · 实收 $${"%.2f".format(cashCollected)}" else "本地记下了，但云端没回写成功（稍后会自动重试）"
        refreshOnlineOrders()
    }

    // Auto-push the menu to the website when the local menu changes.
    private fun publishIfAuto() {
        if (!settings.value.autoPublishMenu) return
        // Publishing is skipped unless both the site URL and the publish key are nonblank.
        if (settings.value.siteUrl.isBlank() || settings.value.sitePublishKey.isBlank()) return
        viewModelScope.launch { publishMenuToSite() }
    }

    fun upsertMenuItem(item: MenuItem) {
        viewModelScope.launch {
            repo.upsertMenuItem(item)
            // Bumped only after the repository write finishes, so the new version always follows
            // the stored change.
            _menuVersion.value += 1
            publishIfAuto()
        }
    }

    fun deleteMenuItem(id: String) {
        viewModelScope.launch {
            repo.deleteMenuItem(id)
            _menuVersion.value += 1
            publishIfAuto()
        }
    }

    fun togglePublished(id: String, publishOnline: Boolean) {
        viewModelScope.launch {
            repo.setMenuItemPublished(id, publishOnline)
            _menuVersion.value += 1
            publishIfAuto()
        }
    }

    fun toggleAvailable(id: String, available: Boolean) {
        viewModelScope.launch {
            repo.setMenuItemAvailable(id, available)
            _menuVersion.value += 1
            publishIfAuto()
        }
    }


    @JvmName("repository")
    fun getRepo(): PosRepository = repo

    /**
     * Increments without any repository call, so whatever change it reports must already be
     * stored.
     */
    fun bumpMenuVersion() { _menuVersion.value++ }
    fun bumpCatVersion() { _catVersion.value++ }

    // ==================== MODIFIER GROUPS ====================

    suspend fun loadModifierGroups(): List<ModifierGroup> = getRepo().getModifierGroups()

    suspend fun loadModifierOptions(groupId: String): List<ModifierOption> = getRepo().getModifierOptions(groupId)

    suspend fun loadItemModifierGroups(itemId: String): List<ModifierGroup> = getRepo().getModifierGroupsForItem(itemId)

    fun upsertModifierGroup(group: ModifierGroup) {
        viewModelScope.launch {
            getRepo().upsertModifierGroup(group)
            _menuVersion.value++
        }
    }

    fun deleteModifierGroup(groupId: String) {
        viewModelScope.launch {
            getRepo().deleteModifierGroup(groupId)
            _menuVersion.value++
        }
    }

    fun upsertModifierOption(option: ModifierOption) {
        viewModelScope.launch {
            getRepo().upsertModifierOption(option)
            _menuVersion.value++
        }
    }

    fun deleteModifierOption(optionId: String) {
        viewModelScope.launch {
            getRepo().deleteModifierOption(optionId)
            _menuVersion.value++
        }
    }

    fun setItemModifierGroups(itemId: String, groupIds: List<String>) {
        viewModelScope.launch {
            getRepo().setItemModifierGroups(itemId, groupIds)
            _menuVersion.value++
        }
    }

    fun addTable(name: String, seats: Int, section: String = "Ungrouped") {
        viewModelScope.launch {
            getRepo().addTable(name, seats, section)
            _tablesVersion.value++
        }
    }

    /**
     * Tables are addressed by name here, so removal, freeing and editing act on whichever table
     * the repository matches to that name.
     */
    fun removeTable(name: String) {
        viewModelScope.launch {
            getRepo().removeTable(name)
            _tablesVersion.value++
        }
    }

    fun freeTable(name: String) {
        viewModelScope.launch {
            getRepo().setTableStatus(name, "free")
            _tablesVersion.value++
        }
    }

    fun editTable(oldName: String, newName: String, seats: Int, section: String) {
        viewModelScope.launch {
            getRepo().editTable(oldName, newName, seats, section)
            _tablesVersion.value++
        }
    }

    fun addSection(name: String) {
        // The increment comes after the repository call in the same coroutine, so it happens only
        // once that call has returned.
        viewModelScope.launch { repo.addSection(name); _sectionsVersion.value++ }
    }

    fun deleteSection(name: String) {
        viewModelScope.launch { repo.deleteSection(name); _sectionsVersion.value++ }
    }

    fun renameSection(old: String, new: String) {
        viewModelScope.launch { repo.renameSection(old, new); _sectionsVersion.value++ }
    }

    fun addCategory(name: String) {
        viewModelScope.launch {
            repo.addCategory(name); _catVersion.value++; publishIfAuto()
        }
    }

    /**
     * Deletes a category. Returns true on success.
     */
    suspend fun deleteCategory(name: String, moveItemsTo: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO. A false result leaves the counter and publishIfAuto
            // untouched, and moveItemsTo is passed through as given, null by default.
            val ok = repo.deleteCategory(name, moveItemsTo)
            if (ok) { _catVersion.value++ ; publishIfAuto() }
            ok
        }

    fun reorderCategories(ordered: List<String>) {
        viewModelScope.launch {
            repo.setCategoryOrder(ordered); _catVersion.value++
            publishIfAuto()
        }
    }

    // ── Categories (managed) ──────────────────────────────────────────────

    suspend fun renameCategory(old: String, new: String): Boolean =
        withContext(Dispatchers.IO) {
            val ok = repo.renameCategory(old, new)
            if (ok) { _catVersion.value++; publishIfAuto() }
            ok
        }

    /**
     * Adds a new staff account. Returns `true` on success.
     */
    suspend fun addUser(
        username    : String,
        pin         : String,
        role        : Role,
        displayName : String
    ): Boolean {
        // Unlike deleteCategory and renameCategory, this has no withContext switch, so it runs on
        // the caller's dispatcher.
        val ok = repo.addUser(username, pin, role, displayName)
        if (ok) _userVersion.value++
        return ok
    }

    fun updateUserRole(username: String, role: Role) {
        // No result is checked here, so the counter is bumped whatever the repository did.
        viewModelScope.launch { repo.updateUserRole(username, role); _userVersion.value++ }
    }

    suspend fun changeUserPin(username: String, newPin: String): Boolean {
        val ok = repo.changePin(username, newPin)
        if (ok) _userVersion.value++
        return ok
    }

    suspend fun updateUserPin(user: User, pin: String): AuthResult =
        if (changeUserPin(user.username, pin)) AuthResult.Success else AuthResult.Error("PIN not changed")

    fun deleteUser(username: String) {
        viewModelScope.launch {
            getRepo().deleteUser(username)
            // Incremented only after the delete has returned, so anything collecting the counter
            // sees the change after the repository is updated.
            _userVersion.value++
        }
    }

    fun refreshCurrentUser() {
        // With no current user, nothing is launched. If the lookup finds no user, the old value is
        // kept.
        val u = _currentUser.value ?: return
        viewModelScope.launch {
            getRepo().getUser(u.username)?.let {
                _currentUser.value = it
            }
        }
    }

    suspend fun getUsersSnapshot(): List<User> {
        return withContext(Dispatchers.IO) {
            getRepo().getUsers()
        }
    }

    suspend fun exportBackup(context: Context, uri: Uri): Result<BackupSummary> {
        // When no manager is assigned, a new one is built from the given context on each call.
        return withContext(Dispatchers.IO) {
            (backupMgr ?: BackupManager(context)).exportBackup(getRepo(), uri)
        }
    }

    suspend fun validateBackup(context: Context, uri: Uri): Result<BackupManifest> {
        return withContext(Dispatchers.IO) {
            (backupMgr ?: BackupManager(context)).validateBackup(uri)
        }
    }

    // 在 IO 线程上：主机快照比上次套用的新、且本地没有更新的营业中订单时，自动套用该快照。
    suspend fun applyHostSnapshotIfEligible(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            // 远端仓库不套用主机快照。
            if (repo is RemotePosRepository) return@withContext false
            val host = com.example.restaurantpos.net.HostBackup.pendingSnapshot(context)
                ?: return@withContext false
            val lastApplied = com.example.restaurantpos.net.HostBackup.lastAppliedExportedAt(
                context
            )
            // The check is inclusive: if lastApplied is 1000 and the snapshot's exportedAtMs is
            // also 1000, it counts as already applied and is skipped.
            if (host.exportedAtMs <= lastApplied) return@withContext false
            // 本地有晚于上次套用时间的营业中订单时不动手；其余判断交给 HostBackup.shouldAutoApply。
            val newerOpenCount = repo.getOpenTickets().count { it.createdAt > lastApplied }
            // Because any newer open ticket exits here, shouldAutoApply always receives 0 for
            // localOpenOrderCount.
            if (newerOpenCount > 0) return@withContext false
            val localMaxCreatedAt = repo.maxOrderCreatedAt()
            if (!com.example.restaurantpos.net.HostBackup.shouldAutoApply(
                    lastAppliedMs = lastApplied,
                    snapshotExportedAtMs = host.exportedAtMs,
                    maxLocalOrderCreatedMs = localMaxCreatedAt,
                    openTicketCount = newerOpenCount
                )
            ) return@withContext false
            // When backupMgr is null, a fresh BackupManager is built from the given context.
            val manager = backupMgr ?: BackupManager(context)
            // Wrapping the snapshot file as a file Uri lets it use the same restore call as a
            // manual restore.
            val result = manager.restoreBackup(repo, android.net.Uri.fromFile(host.file))
            result.exceptionOrNull()?.let { e ->
                com.example.restaurantpos.data.CrashLog.note(
                    "pos", "自动套用主机快照失败（保留本地数据）", e
                )
                // Returning here skips markSnapshotApplied, so the same snapshot stays pending and
                // is tried again on the next call.
                return@withContext false
            }
            // 收尾：重开数据库连接、重读设置并保存（主机任期取较大值，不被快照里较旧的任期值回退）、
            // 切换界面语言、记下已套用的快照，并递增各版本号以刷新界面。
            repo.reopenDatabase()
            // For hostTerm, a restored value of 3 and a lastSeenHostTerm of 5 give 5.
            val restoredSettings = repo.loadSettings().let {
                it.copy(
                    hostTerm = maxOf(it.hostTerm, com.example.restaurantpos.net.HostBackup.lastSeenHostTerm)
                )
            }
            saveSettings(restoredSettings)
            T.setLanguage(restoredSettings.uiLanguage)
            // Once this is recorded, later calls with the same exportedAtMs stop at the timestamp
            // check.
            com.example.restaurantpos.net.HostBackup.markSnapshotApplied(
                context, host.exportedAtMs
            )
            _usersExist.value = repo.hasUsers()
            _menuVersion.value++
            _catVersion.value++
            _tablesVersion.value++
            _ticketsVersion.value++
            _sectionsVersion.value++
            com.example.restaurantpos.data.CrashLog.note(
                "pos", "已自动套用主机快照（${host.file.name}）"
            )
            // Failures have already returned false above, so this is always true.
            result.isSuccess
        }

    // 从备份恢复，覆盖当前本地数据。
    suspend fun restoreBackup(context: Context, uri: Uri): Result<RestoreSummary> =
        withContext(Dispatchers.IO) {
            val manager = backupMgr ?: BackupManager(context)
            val result = manager.restoreBackup(repo, uri)
            // 手动恢复成功：记录到 HostBackup，并按恢复后的设置切换界面语言。
            if (result.isSuccess) {
                // This is only noted after a successful restore.
                com.example.restaurantpos.net.HostBackup.noteManualRestore(context, uri)
                // A failure to load settings or set the language is swallowed, so the successful
                // restore result is still returned.
                runCatching {
                    T.setLanguage(
                        repo.loadSettings().uiLanguage
                    )
                }
            }
            result
        }

    // 在 IO 线程检查是否有比当前版本更新的版本，错误以 Result 返回。
    suspend fun checkForUpdate(context: Context): Result<Latest> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null from checkLatest becomes a failure carrying the translated text, and
                // runCatching also captures any thrown error.
                AppUpdater.fetchLatest()?.takeIf { AppUpdater.shouldUpdate(AppUpdater.getInstalledVersion(context).second, it) }
                    ?: error(T.currentServerText("No updates available"))
            }
        }

    // 在 IO 线程下载更新安装包。
    suspend fun downloadUpdate(context: Context, latest: Latest): Result<File> =
        withContext(Dispatchers.IO) {
            val result = runCatching { AppUpdater.downloadUpdate(context, latest) ?: error("download failed") }
            result.onFailure { e ->
                com.example.restaurantpos.data.CrashLog.note(
                    context, "pos", "下载更新失败", e
                )
            }
            result
        }


    /**
     * Runs in viewModelScope and returns before the repository answers, so callers cannot wait for
     * the new shift.
     */
    fun refreshShift() {
        viewModelScope.launch {
            _currentShift.value = repo.getCurrentShift()
            _shiftsVersion.value += 1
        }
    }

    suspend fun openShift(startingCash: Double, notes: String = ""): DrawerShift {
        val staffName = _currentUser.value?.displayName ?: "Staff"
        val shift = repo.openShift(staffName, startingCash, notes)
        _currentShift.value = shift
        _shiftsVersion.value += 1
        return shift
    }

    suspend fun recordDrawerTransaction(
        shiftId: Long,
        type: String,
        amount: Double,
        reason: String
    ): DrawerTransaction {
        val staffName = _currentUser.value?.displayName ?: "Staff"
        val tx = repo.recordDrawerTransaction(shiftId, type, amount, reason, staffName)
        // Only the version changes here; screens that list transactions must fetch them again
        // through getDrawerTransactions.
        _shiftsVersion.value += 1
        return tx
    }

    suspend fun getDrawerTransactions(shiftId: Long): List<DrawerTransaction> {
        return repo.getDrawerTransactions(shiftId)
    }

    suspend fun calculateShiftReport(shift: DrawerShift, actualCashOverride: Double? = null): ShiftReport {
        return repo.calculateShiftReport(shift, actualCashOverride)
    }

    suspend fun closeShift(shiftId: Long, actualCash: Double, notes: String = ""): ShiftReport {
        val staffName = _currentUser.value?.displayName ?: "Staff"
        val report = repo.closeShift(shiftId, actualCash, staffName, notes)
        // After this, no shift is current until openShift or refreshShift sets one.
        _currentShift.value = null
        _shiftsVersion.value += 1
        return report
    }

    suspend fun getClosedShifts(limit: Int = 30): List<DrawerShift> {
        return repo.getClosedShifts(limit)
    }

    // ----- TIMECARD / ATTENDANCE -----
    fun refreshTimecards() {
        viewModelScope.launch {
            val active = repo.getAllActiveTimecards()
            _activeTimecards.value = active

            val user = _currentUser.value
            // Clears the current timecard when no user is set; timecards are matched by comparing
            // userId with the user's username.
            _currentTimecard.value = user?.let { u ->
                // Prefer the matching active timecard; fall back to the repository.
                active.firstOrNull { it.userId == u.username } ?: repo.getActiveTimecard(u.username)
            }
            _timecardsVersion.value += 1
        }
    }

    /** The user whose PIN this is; as at login, a wrong PIN counts toward the lockout. */
    private suspend fun userByPin(pin: String): Result<User> {
        if (pinLocked) return Result.failure(Exception("Too many PIN attempts"))
        val user = repo.loginByPin(pin) ?: run { pinFailures++; return Result.failure(Exception("Invalid PIN")) }
        pinFailures = 0
        return Result.success(user)
    }

    /** Clock a staff member in by PIN. Returns the new timecard on success. */
    suspend fun clockInByPin(pin: String, notes: String = ""): Result<Timecard> {
        // An unknown PIN gives a failed Result rather than an exception, but exceptions from
        // clockIn are still thrown.
        val user = userByPin(pin).getOrElse { return Result.failure(it) }
        val tc = repo.clockIn(user.username, user.displayName, notes)
        // refreshTimecards starts its own coroutine, so the caller may get the new timecard before
        // activeTimecards includes it.
        refreshTimecards()
        return Result.success(tc)
    }


    /**
     * Clocks out the user identified by the PIN. Returns a Result so the UI can display messages.
     * The ended Timecard is returned on success.
     */
    suspend fun clockOutByPin(pin: String, notes: String?): Result<Timecard> {
        // A PIN that matches no user ends here as a failure, before any timecard is looked up.
        val user = userByPin(pin).getOrElse { return Result.failure(it) }

        // Active timecards are looked up by username, so a user without an open card gets a
        // failure rather than an exception.
        val active = repo.getActiveTimecard(user.username)
            ?: return Result.failure(Exception("Not clocked in"))

        repo.clockOut(active.id, notes)
        // The returned card is built locally from the active one: clockOut is the current time,
        // and a null notes argument keeps the card's existing notes.
        val closed = active.copy(clockOut = System.currentTimeMillis(), notes = notes ?: active.notes)

        refreshTimecards()
        return Result.success(closed)
    }

    suspend fun clockInCurrentUser(notes: String = ""): Timecard? {
        val user = _currentUser.value ?: return null
        val tc = repo.clockIn(user.username, user.displayName, notes)

        refreshTimecards()
        return tc
    }

    suspend fun clockOutCurrentUser(notes: String? = null): Boolean {
        val user = _currentUser.value ?: return false
        // Returns false both when no user is set and when that user has no open card.
        val active = repo.getActiveTimecard(user.username) ?: return false
        val ok = repo.clockOut(active.id, notes)

        refreshTimecards()
        return ok
    }

    suspend fun clockOutUser(userId: String, notes: String? = null): Boolean {
        // The given userId is the key for the active-card lookup.
        val active = repo.getActiveTimecard(userId) ?: return false
        val ok = repo.clockOut(active.id, notes)

        refreshTimecards()
        return ok
    }

    suspend fun getTimecards(start: Long? = null, end: Long? = null, userId: String? = null): List<Timecard> {
        return repo.getTimecards(start, end, userId)
    }

    suspend fun getAllUsers(): List<User> {
        return repo.getUsers()
    }

    suspend fun saveTimecard(timecard: Timecard): Boolean {
        val res = repo.saveTimecard(timecard)

        refreshTimecards()
        return res
    }

    suspend fun deleteTimecard(id: Long): Boolean {
        val res = repo.deleteTimecard(id)

        refreshTimecards()
        return res
    }

    /**
     * Keeps only the last four digits: "555-123-4567" has ten digits and becomes "(***) ***-4567",
     * "12-3456" becomes "***-3456", and input with fewer than four digits comes back unchanged.
     */
    private fun maskPhone(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        if (digits.length < 4) return raw
        val last4 = digits.takeLast(4)
        return if (digits.length >= 10) "(***) ***-$last4" else "***-$last4"
    }

	// Pushes the finished receipt, the live cart, or the welcome screen to the customer display.
	fun syncCustomerDisplay() {
		val r = _receipt.value
		val s = settings.value
		if (r != null) {
			// Checkout complete — show the paid receipt to the guest.
			val loyaltyCents = if (r.pointsRedeemed > 0) Money.toCents(s.loyaltyRedeemDiscount) else 0L
			val cashTendered = r.payments.filter { it.method.contains("cash", ignoreCase = true) }.sumOf { it.cashReceived }
			CustomerDisplayHub.update(
				CustomerDisplayState(
					mode = CustomerDisplayMode.COMPLETED,
					storeName = s.companyName,
					welcomeMessage = s.customerDisplayWelcomeText,
					notice = s.shopNotice,
					items = r.lines.map { line ->
						val unit = if (line.comped) 0.0 else
							(line.item.price + line.modifiers.sumOf { it.priceDelta }) * (1 - line.discountPct / 100)
						// Unit price is zero for comped lines, otherwise item price plus modifier
						// deltas scaled by the line discount; price 10.0, one +2.0 modifier, no
						// discount and qty 3 give unit 12.0 and line total 36.0. Receipt lines
						// also list dietaryTags after the modifier names.
						CustomerDisplayItem(
							name = line.item.name,
							quantity = line.qty,
							unitPriceCents = Money.toCents(unit),
							totalPriceCents = Money.toCents(line.qty * unit),
							formattedPrice = formatUsd(line.qty * unit),
							modifiers = line.modifiers.map { it.name } + line.dietaryTags,
							note = line.note,
							seatNumber = line.seatNumber
						)
					},
					subtotalCents = Money.toCents(r.subtotal),
					taxCents = Money.toCents(r.tax),
					discountCents = Money.toCents(r.discount) - loyaltyCents,
					loyaltyDiscountCents = loyaltyCents,
					tipCents = Money.toCents(r.tip),
					totalCents = Money.toCents(r.total),
					customerName = r.customerName.ifBlank { null },
					customerPhoneMasked = if (r.customerPhone.isNotBlank()) maskPhone(r.customerPhone) else null,
					customerPoints = r.customerPointsBalance,
					paymentMethod = r.payments.joinToString(", ") { it.method }.ifEmpty { null },
					tenderedCents = if (cashTendered > 0.0) Money.toCents(cashTendered) else null,
					changeCents = Money.toCents(r.change),
					pointsEarned = r.pointsEarned.takeIf { it > 0 },
					pointsRedeemed = r.pointsRedeemed.takeIf { it > 0 },
					newPointsBalance = r.customerPointsBalance,
					orderId = r.id
				)
			)
			// Stops here so the cart or welcome branches cannot overwrite the completed receipt.
			return
		}
		val lines = _cart.value
		if (lines.isEmpty()) {
			// With no receipt and an empty cart, only branding and notice text are sent; every
			// other field keeps its default.
			CustomerDisplayHub.update(
				CustomerDisplayState(
					mode = CustomerDisplayMode.WELCOME,
					storeName = s.companyName,
					welcomeMessage = s.customerDisplayWelcomeText,
					notice = s.shopNotice
				)
			)
			return
		}
		// Live sale — show the cart with the current bill breakdown.
		val bill = billBreakdown()
		val cust = _currentCustomer.value
		CustomerDisplayHub.update(
			CustomerDisplayState(
				mode = CustomerDisplayMode.ORDERING,
				storeName = s.companyName,
				welcomeMessage = s.customerDisplayWelcomeText,
				notice = s.shopNotice,
				items = lines.map { line ->
					val unit = if (line.comped) 0.0 else
						(line.item.price + line.modifiers.sumOf { it.priceDelta }) * (1 - line.discountPct / 100)
					CustomerDisplayItem(
						name = line.item.name,
						quantity = line.qty,
						unitPriceCents = Money.toCents(unit),
						totalPriceCents = Money.toCents(line.qty * unit),
						formattedPrice = formatUsd(line.qty * unit),
						modifiers = line.modifiers.map { it.name },
						note = line.note,
						seatNumber = line.seatNumber
					)
				},
				subtotalCents = Money.toCents(bill.subtotal),
				taxCents = Money.toCents(bill.tax),
				discountCents = Money.toCents(bill.discount - bill.loyaltyDiscount),
				loyaltyDiscountCents = Money.toCents(bill.loyaltyDiscount),
				tipCents = Money.toCents(bill.tip),
				totalCents = Money.toCents(bill.total),
				customerName = cust?.name?.ifBlank { _customerName.value.ifBlank { null } },
				customerPhoneMasked = if (_customerPhone.value.isNotBlank()) maskPhone(_customerPhone.value) else null,
				customerPoints = cust?.points
			)
		)
	}

	/**
	 * Holds the money amounts for one bill; loyaltyDiscount defaults to 0.0 when no points are
	 * applied.
	 */
	data class BillBreakdown(
		val partySize: Int,
		val subtotal: Double,
		val lineDiscount: Double,
		val discount: Double,
		val tax: Double,
		val gratuity: Double,
		val tipPct: Double,
		val tip: Double,
		val total: Double,
		/** "" when no coupon is applied. */
		val couponCode: String = "",
		val loyaltyDiscount: Double = 0.0
	)

    // Started last, once every flow they read exists.
    init {
        viewModelScope.launch { collectCartForDisplay() }
        viewModelScope.launch { collectCurrentCustomerForDisplay() }
        viewModelScope.launch { collectPartySizeForDisplay() }
        viewModelScope.launch { collectReceiptForDisplay() }
        viewModelScope.launch { collectRedeemForDisplay() }
        viewModelScope.launch { collectSettingsForDisplay() }
        viewModelScope.launch { collectTipPctForDisplay() }
        viewModelScope.launch { watchCouponCode() }
        viewModelScope.launch { _orderDiscountPct.collect(DoubleDisplayCollector(this@PosViewModel)) }
        viewModelScope.launch { watchOrderDiscountPct() }
        viewModelScope.launch { collectMenuVersionForLowStock() }
    }
}

sealed class AuthResult {
    object Success : AuthResult()
    data class Error(val msg: String) : AuthResult()
}

sealed class PinResult {
    object Ok : PinResult()
    object Canceled : PinResult()
    object Failed : PinResult()
}
