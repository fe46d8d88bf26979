/*
 * Holds the state of the point-of-sale screens as StateFlows for the UI to observe. At creation it
 * asks the repository whether any users exist, signs back in the user saved in the "pos_session"
 * preferences, and loads the current drawer shift. It then starts loops that raise integer version
 * counters every 3 or 30 seconds; screens reload their data from the repository whenever a counter
 * changes. Settings are first read straight from the repository and afterwards mirrored from the
 * shared SettingsStore, and the customer display state comes from one shared hub.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.CustomerDisplayState
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.LowStockAlertItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.data.User
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
        viewModelScope.launch {
            _usersExist.value = repo.hasUsers()
            // Restore the signed-in user from the saved session, if any
            runCatching {
                val username = repo.context.getSharedPreferences("pos_session", android.content.Context.MODE_PRIVATE)
                    .getString("user", "") ?: ""
                if (username.isNotBlank()) {
                    // The saved name is matched against the stored user list; if no user has that
                    // name, the current user stays null and nobody is signed in.
                    val user = repo.getUsers().firstOrNull { it.username == username }
                    if (user != null) _currentUser.value = user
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

    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    val cart: StateFlow<List<CartLine>> = _cart.asStateFlow()
    private val _activeSeat = MutableStateFlow(0)
    val activeSeat = _activeSeat.asStateFlow()
    private val _activeCourse = MutableStateFlow(0)
    val activeCourse = _activeCourse.asStateFlow()
    private val _table = MutableStateFlow("")
    val table: StateFlow<String> = _table.asStateFlow()
    private val _selectedTable = MutableStateFlow<String?>(null)
    val selectedTable = _selectedTable.asStateFlow()
    private val _receipt = MutableStateFlow<Receipt?>(null)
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
    private val _currentCustomer = MutableStateFlow<Customer?>(null)
    val currentCustomer = _currentCustomer.asStateFlow()
    private val _redeemLoyaltyPoints = MutableStateFlow(false)
    val redeemLoyaltyPoints = _redeemLoyaltyPoints.asStateFlow()

    private val _customersVersion = MutableStateFlow(0)
    val customersVersion = _customersVersion.asStateFlow()

    /**
     * Settings are read synchronously while the object is built, and any exception falls back to a
     * default PosSettings. The shared store collector in the next init block replaces this value
     * later.
     */
    private val settings = MutableStateFlow(kotlin.runCatching { repo.loadSettings() }.getOrDefault(PosSettings()))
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
            SettingsStore.sharedSettings.collect { settings.value = it }
        }
    }

    /**
     * A new order starts with a party size of one.
     */
    private val _partySize = MutableStateFlow(1)
    val partySize = _partySize.asStateFlow()
    /**
     * Payment method is stored as a plain label and defaults to "Cash".
     */
    private val _paymentMethod = MutableStateFlow("Cash")
    val paymentMethod = _paymentMethod.asStateFlow()
    /**
     * Both percentages start at 0.0, so a new order begins with no tip and no order discount.
     */
    private val _tipPct = MutableStateFlow(0.0)
    val tipPct = _tipPct.asStateFlow()
    private val _orderDiscountPct = MutableStateFlow(0.0)
    val orderDiscountPct = _orderDiscountPct.asStateFlow()
    private val _couponCode = MutableStateFlow("")
    val couponCode = _couponCode.asStateFlow()
    private val _coupon = MutableStateFlow<Coupon?>(null)
    val coupon = _coupon.asStateFlow()

    private val _menuVersion = MutableStateFlow(0)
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
     * Online order rows are private and have no public flow in this class.
     */
    private val onlineOrders = MutableStateFlow<List<PosRepository.OnlineRow>>(emptyList())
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
}
