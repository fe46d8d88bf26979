/*
 * Builds printable receipts from stored orders and fires kitchen courses, with all order, item,
 * menu and payment data read through the repository. Firing a course runs in the view model's
 * coroutine scope, updates the repository, bumps a ticket counter and can then print chits.
 * Receipt building runs on the IO dispatcher and merges matching item rows into cart lines before
 * working out the totals. A set of read-only flows exposes per-order form values with their
 * starting defaults.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.KitchenModifiers
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PosViewModel(val repo: PosRepository) : ViewModel() {

    /**
     * Increased by one after every course fire, so anything collecting it knows to reload tickets.
     */
    private val _ticketsVersion = MutableStateFlow(0)

    /**
     * Reads the order and that course's items before calling repo.fireCourse, so the chits show
     * the rows as they were before the fire; chits print only when a context is passed, the order
     * exists and the course has at least one item.
     */
    fun fireCourse(orderId: String, course: Int, context: Context? = null) {
        viewModelScope.launch {
            val order = repo.getOrder(orderId)
            val items = repo.getItemsForOrder(orderId).filter { it.course == course }
            repo.fireCourse(orderId, course)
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
                    isHold = isHold,
                    seatNumber = seatNum,
                    course = first.course,
                    compReason = first.compReason
                )
            }
        // The subtotal is gross, before line discounts, and tax, gratuity and tip each multiply it
        // directly by the stored percentage, so a gross of 40.00 with taxPct 0.08 gives 3.2.
        val gross = grouped.sumOf { lineGross(it) }
        val disc = round2(gross - grouped.sumOf { lineNet(it) })
        val sub = gross
        val tax = round2(sub * order.taxPct)
        val grat = round2(sub * order.gratuityPct)
        val tip = round2(sub * order.tipPct)
        val pays = repo.getPayments(order.id)
        // When no payment rows are stored, one payment is built from the order's own method, total
        // and payer.
        val payList = if (pays.isNotEmpty()) pays else {
            listOf(Payment(order.id, order.paymentMethod, order.total, createdAt = order.createdAt, paidBy = order.paidBy))
        }
        Receipt(order.id, order.table, grouped, order.total, order.createdAt, order.taxPct, order.gratuityPct,
            order.tipPct, sub, tax, grat, tip, disc, order.discount, order.couponCode, order.guests, pays = payList,
            change = order.change, savedBy = order.savedBy, paidBy = order.paidBy,
            customerName = order.customerName, customerPhone = order.customerPhone, customerAddress = order.customerAddress,
            orderType = order.orderType)
    }

    /**
     * These are typed as StateFlow but hold MutableStateFlow values, with an empty string, 15.0 or
     * "Dine In" as their starting values.
     */
    val table: StateFlow<String> = MutableStateFlow("")
    val customerName: StateFlow<String> = MutableStateFlow("")
    val customerPhone: StateFlow<String> = MutableStateFlow("")
    val customerAddress: StateFlow<String> = MutableStateFlow("")
    val tipPct: StateFlow<Double> = MutableStateFlow(15.0)
    val couponCode: StateFlow<String> = MutableStateFlow("")
    val orderType: StateFlow<String> = MutableStateFlow("Dine In")
    val publishStatus: StateFlow<String> = MutableStateFlow("")
}
