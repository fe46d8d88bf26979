/*
 * Keeps a point-of-sale session in state flows and turns the cart into bills and paid orders.
 * buildBill prices the current cart without saving anything and reserves an order id in
 * pendingBillId. previewBill publishes that bill. checkout reuses the reserved id, saves the
 * order, its items, payments and table status through the repository, books loyalty points, bumps
 * the version counters, publishes the final receipt and clears the cart. The lateinit flows must
 * be assigned before any of these methods runs.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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

/**
 * Each method reads the current value of these flows when it is called, so bills and orders
 * reflect whatever was set most recently.
 */
class PosViewModel : ViewModel() {
    private lateinit var repo: PosRepository
    private lateinit var _currentUser: MutableStateFlow<User?>
    private lateinit var _cart: MutableStateFlow<List<CartLine>>
    /**
     * Cleared at the start of every checkout and set when the launched work throws.
     */
    private lateinit var _checkoutError: MutableStateFlow<String?>
    private lateinit var _receipt: MutableStateFlow<Receipt?>
    private lateinit var _partySize: MutableStateFlow<Int>
    private lateinit var _couponCode: MutableStateFlow<String>
    private lateinit var _orderType: MutableStateFlow<String>
    private lateinit var _customerName: MutableStateFlow<String>
    private lateinit var _customerPhone: MutableStateFlow<String>
    private lateinit var _customerAddress: MutableStateFlow<String>
    private lateinit var _currentCustomer: MutableStateFlow<Customer?>
    private lateinit var _redeemLoyaltyPoints: MutableStateFlow<Boolean>
    /**
     * The three version counters each rise by one after every successful checkout, so a changed
     * value means menu, table and customer data may have changed.
     */
    private lateinit var _customersVersion: MutableStateFlow<Int>
    private lateinit var _tablesVersion: MutableStateFlow<Int>
    private lateinit var _menuVersion: MutableStateFlow<Int>
    private lateinit var settings: MutableStateFlow<PosSettings>
    private lateinit var tipPct: StateFlow<Double>
    /**
     * Null until buildBill reserves an id. checkout takes it and resets it to null, so a printed
     * bill and its payment share one order id and the next bill gets a new one.
     */
    private var pendingBillId: String? = null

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
        val cashTendered = round2(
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
                val finalPayments = payments.map { p -> p.copy(orderId = orderId, timestamp = now, paidBy = paidBy) }
                // With no payments, the joined method string is empty, so the first configured
                // payment method is used, or "Cash" if none is configured.
                val order = Order(
                    id = orderId,
                    table = table,
                    total = breakdown.total,
                    timestamp = now,
                    orderType = type,
                    taxRate = s.taxRate,
                    autoGratuityPct = s.autoGratuityPct,
                    tipPct = breakdown.tipPct,
                    partySize = _partySize.value,
                    paymentMethod = payments.joinToString(", ") { it.method }
                        .ifEmpty { s.paymentMethods.firstOrNull() ?: "Cash" },
                    cashTender = cashTendered,
                    paidBy = paidBy,
                    servedBy = paidBy,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    customerAddress = customerAddress,
                    couponDiscount = breakdown.discount,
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
                    receiptNextNo = -1,
                    tableStatus = tableStatus,
                    dailyExpense = null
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
                        phone = customerPhone,
                        earnedPoints = earnedPoints,
                        redeemedPoints = redeemPoints,
                        totalSpentCents = Money.toCents(breakdown.total),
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
                    orderId = orderId,
                    table = table,
                    lines = lines,
                    total = breakdown.total,
                    timestamp = now,
                    taxRate = s.taxRate,
                    autoGratuityPct = s.autoGratuityPct,
                    tipPct = breakdown.tipPct,
                    subtotal = breakdown.subtotal,
                    tax = breakdown.tax,
                    gratuity = breakdown.gratuity,
                    tip = breakdown.tip,
                    lineDiscount = breakdown.lineDiscount,
                    couponDiscount = breakdown.discount,
                    couponCode = breakdown.couponCode,
                    partySize = _partySize.value,
                    payments = finalPayments,
                    cashTender = cashTendered,
                    paidBy = paidBy,
                    servedBy = paidBy,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    customerAddress = customerAddress,
                    earnedPoints = earnedPoints,
                    redeemedPoints = redeemPoints,
                    customerPointsAfter = customerPointsAfter,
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
            orderId = billId,
            table = table,
            lines = lines,
            total = breakdown.total,
            timestamp = now,
            taxRate = s.taxRate,
            autoGratuityPct = s.autoGratuityPct,
            tipPct = breakdown.tipPct,
            subtotal = breakdown.subtotal,
            tax = breakdown.tax,
            gratuity = breakdown.gratuity,
            tip = breakdown.tip,
            lineDiscount = breakdown.lineDiscount,
            couponDiscount = breakdown.discount,
            couponCode = breakdown.couponCode,
            partySize = _partySize.value,
            payments = emptyList(),
            customerName = _customerName.value,
            customerPhone = _customerPhone.value,
            customerAddress = _customerAddress.value,
            earnedPoints = earnedPoints,
            redeemedPoints = redeemPoints,
            customerPointsAfter = customerPointsAfter,
        )
    }

    /**
     * Reserves an order id as a side effect and publishes the bill only when the cart is not
     * empty.
     */
    fun previewBill() {
        buildBill()?.let { _receipt.value = it }
    }

}
