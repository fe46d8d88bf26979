/*
 * Holds the state of the point-of-sale screen for the UI. Repository flows are turned into
 * StateFlows that start collecting as soon as the view model is built, with fixed starting values.
 * Cart, seat, course, table, checkout, customer and loyalty state live in private mutable flows
 * and are exposed read-only. Stock alerts work in two ways: refreshLowStockAlerts rebuilds the
 * whole list from the menu, while inspectStockChanges compares ordered items with a stock snapshot
 * taken before the order and raises a notice only for items that crossed a threshold. Typing a
 * phone number looks up a customer profile, and version counters tell observers to reload.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.CustomerDisplayState
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.InventoryNotificationHelper
import com.example.restaurantpos.data.LowStockAlertItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.normalizePhone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PosViewModel(val repo: PosRepository) : ViewModel() {

    /**
     * Eager sharing starts collecting at construction, so readers see true until the repository
     * emits its first value.
     */
    val usersExist: StateFlow<Boolean> = repo.usersExist
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val currentShift: StateFlow<DrawerShift?> = repo.currentShiftFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val shiftsVersion: StateFlow<Int> = repo.shiftsVersion
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val customerDisplayState: StateFlow<CustomerDisplayState> = repo.customerDisplayState
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            CustomerDisplayState()
        )

    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    val cart: StateFlow<List<CartLine>> = _cart

    private val _activeSeat = MutableStateFlow(0)
    val activeSeat: StateFlow<Int> = _activeSeat

    private val _activeCourse = MutableStateFlow(1)
    val activeCourse: StateFlow<Int> = _activeCourse

    private val _table = MutableStateFlow("")
    val table: StateFlow<String> = _table

    private val _selectedTable = MutableStateFlow("")
    val selectedTable: StateFlow<String> = _selectedTable

    private val _receipt = MutableStateFlow<Receipt?>(null)
    val receipt: StateFlow<Receipt?> = _receipt

    private val _checkoutError = MutableStateFlow<String?>(null)
    val checkoutError: StateFlow<String?> = _checkoutError

    private val _orderActionError = MutableStateFlow("")
    val orderActionError: StateFlow<String> = _orderActionError

    private val _lowStockNotification = MutableStateFlow<String?>(null)
    val lowStockNotification: StateFlow<String?> = _lowStockNotification

    private val _lowStockAlertItems = MutableStateFlow<List<LowStockAlertItem>>(emptyList())
    val lowStockAlertItems: StateFlow<List<LowStockAlertItem>> = _lowStockAlertItems

    private val _editingOrderId = MutableStateFlow("")
    val editingOrderId: StateFlow<String> = _editingOrderId

    // Customer Profile linked to cart
    private val _customerName = MutableStateFlow("")
    val customerName: StateFlow<String> = _customerName

    private val _customerPhone = MutableStateFlow("")
    val customerPhone: StateFlow<String> = _customerPhone

    private val _customerAddress = MutableStateFlow("")
    val customerAddress: StateFlow<String> = _customerAddress

    private val _currentCustomer = MutableStateFlow<Customer?>(null)
    val currentCustomer: StateFlow<Customer?> = _currentCustomer

    // Loyalty Redemption Toggle
    private val _redeemLoyaltyPoints = MutableStateFlow(false)
    val redeemLoyaltyPoints: StateFlow<Boolean> = _redeemLoyaltyPoints

    // Version counter bumped whenever saved customers change
    private val _customersVersion = MutableStateFlow(0)
    val customersVersion: StateFlow<Int> = _customersVersion

    /**
     * Public and mutable, so any caller can replace the settings; both alert methods read its
     * value once, at the start of each call.
     */
    val settings = MutableStateFlow(PosSettings())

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

}
