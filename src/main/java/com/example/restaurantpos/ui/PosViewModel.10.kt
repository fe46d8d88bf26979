/*
 * Holds the order-entry state of the point-of-sale screen as separate state flows, and rebuilds
 * that state when a saved order is recalled for amendment. recallOrder merges the saved item rows
 * into cart lines. It then restores the table, customer, payment, tip, coupon and discount fields,
 * and starts a customer lookup when a phone number is present. editingStockDeltas compares the
 * stored rows of the order being amended with a new cart and returns per-item quantity changes.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {
    private val repo = PosRepository.get()

    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    private val _table = MutableStateFlow("")

    /** Selected dine-in table, or null. */
    private val _selectedTable = MutableStateFlow<String?>(null)

    /** id / createdAt of the open order being amended; blank = fresh order. */
    private val _editingOrderId = MutableStateFlow("")
    private val _editingCreatedAt = MutableStateFlow(0L)
    /** The cashier who originally took the order being amended. */
    private val _editingSavedBy = MutableStateFlow("")
    private val _customerName = MutableStateFlow("")
    private val _customerPhone = MutableStateFlow("")
    private val _customerAddress = MutableStateFlow("")
    private val _currentCustomer = MutableStateFlow<Customer?>(null)
    private val _redeemLoyaltyPoints = MutableStateFlow(false)
    /**
     * Seeded from a repository snapshot when the model is created; recallOrder takes its fallback
     * payment method from here.
     */
    private val settings: MutableStateFlow<PosSettings> = MutableStateFlow(repo.snapshotSettings())
    private val _partySize = MutableStateFlow(2)
    /**
     * Uses the first configured payment method, or "Cash" when none are configured.
     */
    private val _paymentMethod = MutableStateFlow(repo.snapshotSettings().paymentMethods.firstOrNull() ?: "Cash")
    val paymentMethod: StateFlow<String> = _paymentMethod.asStateFlow()
    private val _tipPct = MutableStateFlow(0.0)
    private val _orderDiscountPct = MutableStateFlow(0.0)
    /** Applied coupon code and the coupon it resolved to. */
    private val _couponCode = MutableStateFlow("")
    private val _coupon = MutableStateFlow<Coupon?>(null)
    private val _orderType = MutableStateFlow("Dine In")

    /** Current order-entry page; a recalled order opens on page 2. */
    private val _orderEntryStep = MutableStateFlow(2)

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
            val total = lineItems.sumOf { it.qty }
            // A line counts as comped only when every merged row was comped, and a comped line
            // carries no percent discount.
            val isComped = lineItems.all { it.comped }
            val pct = if (isComped) 0.0 else oi.discountPct
            CartLine(
                resolved, total, pct, isComped, parseModifiers(cleanText),
                isHold = isHoldLine, seatNumber = resolvedSeat, course = oi.course,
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
}
