/*
 * Keeps the point-of-sale cart, the order being edited, customer details, settings and coupon as
 * state flows, and writes changes through the repository. recall fills this state from a saved
 * order and its coupon. updateEditing commits the cart over the order whose id is held in
 * _editingOrderId, using a coroutine. After a successful commit it bumps version counters so
 * observers reload tickets, customers and, when stock moved, the menu. On failure it puts the
 * message in the error flow and leaves the cart untouched.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SelectedModifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PosViewModel(val repo: PosRepository) : ViewModel() {

    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    private val _checkoutError = MutableStateFlow<String?>(null)
    /** Non-null while the cart is editing an existing order rather than starting a new one. */
    private val _editingOrderId = MutableStateFlow<String?>(null)
    /**
     * Creation time of the edited order, written back unchanged on commit; 0 until an edit begins.
     */
    private val _editingCreatedAt = MutableStateFlow(0L)
    private val _editingSavedBy = MutableStateFlow<String?>(null)
    // Customer details (used for Delivery; optional).
    private val _customerName = MutableStateFlow("")
    private val _customerPhone = MutableStateFlow("")
    private val _customerAddress = MutableStateFlow("")
    /** Bumped after an order edit is committed so the customers list is refreshed. */
    private val _customersVersion = MutableStateFlow(0)
    /** Store configuration (tax rate, auto gratuity). */
    private val settings = MutableStateFlow(PosSettings())
    /** Party size stored on the order. */
    private val _partySize = MutableStateFlow(2)
    /** Payment method stored on the order. */
    private val _paymentMethod = MutableStateFlow("Cash")
    val tipPct: StateFlow<Double> = _tipPct
    // The entered coupon code and the applied coupon.
    private val _couponCode = MutableStateFlow("")
    val couponCode: StateFlow<String> = _couponCode
    private val _coupon = MutableStateFlow<Coupon?>(null)
    private val coupon: StateFlow<Coupon?> = _coupon
    /** Bumped when an order edit changes menu stock, so the menu is reloaded. */
    private val _menuVersion = MutableStateFlow(0)
    /** Bumped whenever orders change. */
    private val _ticketsVersion = MutableStateFlow(0)
    /**
     * updateEditing compares this with "Delivery" to decide whether to save the customer.
     */
    private val _orderType = MutableStateFlow("Dine-in")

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
                    type = type, taxRate = s.taxRate, autoGratuityPct = s.autoGratuityPct,
                    tipPct = b.tipPct, partySize = _partySize.value, paymentMethod = _paymentMethod.value,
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
}
