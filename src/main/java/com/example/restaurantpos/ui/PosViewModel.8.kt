package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.SplitCheck
import kotlinx.coroutines.launch

/**
 * Turns the cart into saved orders, either as one ticket or as several split checks. Both paths
 * read the state they need first, then write through repo in viewModelScope, and report failures
 * through _checkoutError.
 */
class PosViewModel : ViewModel() {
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
                // The order is saved closed. staffName uses displayName unless it is blank or
                // null, then username, then an empty string when there is no user.
                val order = Order(orderId, table, breakdown.total, now, isOpen = false,
                    orderType = type, taxRate = snap.taxRate,
                    gratuityRate = snap.autoGratuityPct, tipAmount = breakdown.tipPct,
                    guestCount = _partySize.value, paymentMethod = _paymentMethod.value,
                    staffName = _currentUser.value?.displayName?.ifBlank { _currentUser.value?.username } ?: _currentUser.value?.username.orEmpty(),
                    customerName = custName, customerPhone = custPhone, customerAddress = custAddress,
                    discount = breakdown.discount, couponCode = breakdown.couponCode)
                // Only a Dine In ticket with a real table marks that table occupied; any other
                // ticket passes null.
                val tableAssign = if (type == "Dine In" && table != "Takeaway") table to "occupied" else null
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
        val n = ways.coerceIn(2, 8)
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
            // Example: a subtotal of 20.00 with tax rate 0.08 gives 1.60 tax. If the party is
            // larger than autoGratuityMinGuests and the gratuity rate is 0.18, the tip is 3.60 and
            // the total is 25.20.
            val subtotal = round2(bucket.sumOf { lineGross(it) })
            val taxAmt = round2(subtotal * snap.taxRate)
            val tip = if (_partySize.value > snap.autoGratuityMinGuests) round2(subtotal * snap.autoGratuityPct) else 0.0
            val total = round2(subtotal + taxAmt + tip)
            // When editing, the first bucket keeps the original id, creation time and saved-by
            // name, and carries the whole bill's discount, coupon and tipAmount. If that bucket is
            // empty, every check gets a new id.
            if (editId != null && idx == 0) {
                // 第一笔复用原单号
                val breakdown = billBreakdown()
                val oItems = bucket.map {
                    OrderItem(editId, it.item.name, it.item.price, it.qty,
                        discountPct = it.discountPct, isComped = it.comped,
                        modifiers = lineModifiersString(it), sourceItemId = it.item.id,
                        seatNumber = it.seatNumber, course = it.course,
                        compReason = it.compReason)
                }
                val order = Order(editId, table, total, _editingCreatedAt.value, isOpen = false,
                    orderType = type, taxRate = snap.taxRate, gratuityRate = snap.autoGratuityPct,
                    tipAmount = breakdown.tipPct, guestCount = _partySize.value,
                    paymentMethod = _paymentMethod.value,
                    staffName = _editingSavedBy.value, customerName = custName,
                    customerPhone = custPhone, customerAddress = custAddress,
                    splitLabel = "Check 1", discount = breakdown.discount,
                    couponCode = breakdown.couponCode)
                splits.add(SplitCheck(order, oItems))
            } else {
                // Each of these checks gets a new id, the current time and the current staff name,
                // with no discount, coupon or tipAmount.
                val newId = consumeOrderId()
                val oItems = bucket.map {
                    OrderItem(newId, it.item.name, it.item.price, it.qty,
                        discountPct = it.discountPct, isComped = it.comped,
                        modifiers = lineModifiersString(it), sourceItemId = it.item.id,
                        seatNumber = it.seatNumber, course = it.course,
                        compReason = it.compReason)
                }
                val order = Order(newId, table, total, now, isOpen = false,
                    orderType = type, taxRate = snap.taxRate, gratuityRate = snap.autoGratuityPct,
                    guestCount = _partySize.value, staffName = staff,
                    customerName = custName, customerPhone = custPhone, customerAddress = custAddress,
                    splitLabel = "Check ${idx + 1}")
                splits.add(SplitCheck(order, oItems))
            }
        }
        viewModelScope.launch {
            try {
                // The third argument is true only for a new ticket. A table name is passed only
                // for Dine In with a real table.
                repo.splitTicket(splits, editId, editId == null,
                    tableName = if (type == "Dine In" && table != "Takeaway") table else null)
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
}
