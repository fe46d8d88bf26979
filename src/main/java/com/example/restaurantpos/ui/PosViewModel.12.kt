/*
 * Commits an edited point-of-sale order from state kept in separate MutableStateFlows: cart,
 * table, customer, tip, discount, coupon, payment method and the id of the order being edited.
 * payEditing reads that state and then, in a viewModelScope coroutine, writes the order, its
 * items, payment rows, stock deltas and the table release through a single repository call. It
 * then applies loyalty points, bumps the version counters so screens read data again, and
 * publishes a Receipt. resetCart runs last, after the receipt is built. Any failure leaves the
 * cart as it is and ends in _checkoutError.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.Money
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.User
import com.example.restaurantpos.data.normalizePhone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.floor

class PosViewModel(
    val repo: PosRepository,
) : ViewModel() {

    // ---- cart ----
    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())

    private val _activeSeat = MutableStateFlow(0)

    private val _table = MutableStateFlow("")

    private val _selectedTable = MutableStateFlow<String?>(null)

    // -------- receipt popup --------
    private var pendingBillId: String? = null

    /**
     * Becomes non-null only after payEditing commits successfully, and it stays set through
     * resetCart. clearReceipt dismisses the popup.
     */
    private val _receipt = MutableStateFlow<Receipt?>(null)
    val receipt: StateFlow<Receipt?> = _receipt

    /**
     * Cleared at the start of every payEditing, then set to the failure message if the commit
     * throws.
     */
    private val _checkoutError = MutableStateFlow<String?>(null)

    // 编辑点餐：要修改的原订单 id（null = 新订单）。以该单号提交，不另开单。
    private val _editingOrderId = MutableStateFlow<String?>(null)
    /**
     * Holds the original creation time, which is reused on the order, on every payment row and on
     * the receipt.
     */
    private val _editingCreatedAt = MutableStateFlow(0L)
    /**
     * Written to the order and the receipt as orderedBy, while the paying user becomes paidBy.
     */
    private val _editingSavedBy = MutableStateFlow<String?>(null)

    // 客户信息：随单保存。
    private val _customerName = MutableStateFlow("")
    private val _customerPhone = MutableStateFlow("")
    private val _customerAddress = MutableStateFlow("")

    private val _currentCustomer = MutableStateFlow<Customer?>(null)
    private val _redeemLoyaltyPoints = MutableStateFlow(false)
    private val _customersVersion = MutableStateFlow(0)

    /**
     * Supplies the tax rate, gratuity, payment methods and loyalty rules read during checkout.
     */
    private val settings = MutableStateFlow(PosSettings())

    private val _partySize = MutableStateFlow(1)
    private val _paymentMethod = MutableStateFlow("Cash")

    private val _tipPct = MutableStateFlow(0.0)
    val tipPct: StateFlow<Double> = _tipPct

    private val _orderDiscountPct = MutableStateFlow(0.0)

    private val _couponCode = MutableStateFlow("")
    val couponCode: StateFlow<String> = _couponCode
    private val _coupon = MutableStateFlow<Coupon?>(null)

    // Bumped after stock changes so the menu is read again.
    private val _menuVersion = MutableStateFlow(0)

    // Bumped so the ticket list is read again.
    private val _ticketsVersion = MutableStateFlow(0)

    // Bumped so the table map is read again.
    private val _tablesVersion = MutableStateFlow(0)

    private val _currentUser = MutableStateFlow<User?>(null)

    private val _orderType = MutableStateFlow("Dine In")

    private val _orderEntryStep = MutableStateFlow(0)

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
        val cashReceived = round2(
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
                // Every payment row is tagged with the edited order id, the original timestamp and
                // the paying user.
                val payRows = payments.map { it.copy(orderId = editId, createdAt = createdAt, paidBy = payBy) }
                val order = Order(
                    id = editId, customer = table, total = calc.total, createdAtEpochMillis = createdAt, paid = true,
                    taxRate = s.taxRate, autoGratuityPct = s.autoGratuityPct, tipPct = calc.tipPct,
                    partySize = _partySize.value,
                    paymentMethod = payments.joinToString(", ") { it.method }.ifEmpty { s.paymentMethods.firstOrNull() ?: "Cash" },
                    cashReceived = cashReceived, orderedBy = _editingSavedBy.value, paidBy = payBy,
                    custName = cName, custPhone = cPhone, custAddress = cAddress, orderType = type,
                    orderDiscount = calc.discount, couponCode = calc.couponCode,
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
                if (!(cPhone.isBlank() || cPhone.normalizePhone().length < 10)) {
                    val customer = repo.applyCustomerLoyalty(
                        phone = cPhone, earn = pointsEarned, redeem = pointsRedeemed,
                        amountSpentCents = Money.toCents(calc.total),
                        name = cName, address = cAddress,
                    )
                    pointsNow = customer.points
                }
                // The menu is read again only when stock changed. inspectStockChanges receives the
                // item ids and the stock values held in the cart snapshot.
                if (stockDeltas.isNotEmpty()) { _menuVersion.value++; inspectStockChanges(cart.map { it.item.id }, cart.associate { it.item.id to it.item.stock }) }
                _tablesVersion.value++; _customersVersion.value++
                _receipt.value = Receipt(
                    orderId = editId, table = table, lines = cart, total = calc.total,
                    epochMillis = createdAt, taxRate = s.taxRate, autoGratuityPct = s.autoGratuityPct, tipPct = calc.tipPct,
                    subtotal = calc.subtotal, tax = calc.tax, gratuity = calc.gratuity, tip = calc.tip,
                    lineDiscount = calc.lineDiscount, orderDiscount = calc.discount, couponCode = calc.couponCode,
                    partySize = _partySize.value, splitBreakdown = payRows,
                    cashGiven = cashReceived, orderedBy = _editingSavedBy.value, servedBy = payBy,
                    custName = cName, custPhone = cPhone, custAddress = cAddress,
                    pointsEarned = pointsEarned, pointsRedeemed = pointsRedeemed, pointsNow = pointsNow,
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
}
