/*
 * Publishes what the customer-facing screen shows by reading this view model's receipt, cart,
 * customer and settings flows and sending one CustomerDisplayState to CustomerDisplayHub.
 * syncCustomerDisplay reads each flow's current value once per call and nothing here subscribes to
 * them, so the display reflects only the state at the moment of the call. A finished receipt takes
 * priority over the cart. BillBreakdown carries the live cart's totals.
 */
package com.example.restaurantpos.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.CustomerDisplayHub
import com.example.restaurantpos.data.CustomerDisplayItem
import com.example.restaurantpos.data.CustomerDisplayMode
import com.example.restaurantpos.data.CustomerDisplayState
import com.example.restaurantpos.data.Money
import com.example.restaurantpos.data.PosSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PosViewModel(application: Application) : ViewModel() {
	private val _cart: MutableStateFlow<List<CartLine>>
	/**
	 * A non-null receipt switches the display into COMPLETED mode regardless of what the cart
	 * holds.
	 */
	private val _receipt: MutableStateFlow<Receipt?>
	private val _customerName: MutableStateFlow<String>
	val customerName: StateFlow<String>
	private val _customerPhone: MutableStateFlow<String>
	private val _currentCustomer: MutableStateFlow<Customer?>
	val settings: MutableStateFlow<PosSettings>
	val partySize: StateFlow<Int>
	val tipPct: StateFlow<Double>
	val couponCode: StateFlow<String>

	// Pushes the finished receipt, the live cart, or the welcome screen to the customer display.
	fun syncCustomerDisplay() {
		val r = _receipt.value
		val s = settings.value
		if (r != null) {
			// Checkout complete — show the paid receipt to the guest.
			val changeDue = r.payments.filter { it.method.contains("cash", ignoreCase = true) }.sumOf { it.cashReceived }
			CustomerDisplayHub.update(
				CustomerDisplayState(
					mode = CustomerDisplayMode.COMPLETED,
					companyName = s.companyName,
					welcomeText = s.customerDisplayWelcomeText,
					noticeText = s.shopNotice,
					lines = r.lines.map { line ->
						val unit = if (line.comped) 0.0 else
							(line.item.price + line.modifiers.sumOf { it.priceDelta }) * (1 - line.discountPct / 100)
						// Unit price is zero for comped lines, otherwise item price plus modifier
						// deltas scaled by the line discount; price 10.0, one +2.0 modifier, no
						// discount and qty 3 give unit 12.0 and line total 36.0. Receipt lines
						// also list dietaryTags after the modifier names.
						CustomerDisplayItem(
							name = line.item.name,
							qty = line.qty,
							unitPriceCents = Money.toCents(unit),
							lineTotalCents = Money.toCents(line.qty * unit),
							lineTotalFormatted = formatUsd(line.qty * unit),
							modifiers = line.modifiers.map { it.name } + line.dietaryTags,
							note = line.note,
							seat = line.seatNumber
						)
					},
					subtotalCents = Money.toCents(r.subtotal),
					taxCents = Money.toCents(r.tax),
					discountCents = Money.toCents(r.discount),
					loyaltyDiscountCents = if (r.pointsRedeemed > 0) Money.toCents(s.loyaltyRedeemDiscount) else 0L,
					tipCents = Money.toCents(r.tip),
					totalCents = Money.toCents(r.total),
					customerName = r.customerName.ifBlank { null },
					customerPhone = if (r.customerPhone.isNotBlank()) maskPhone(r.customerPhone) else null,
					customerPointsBalance = r.customerPointsBalance,
					paymentMethods = r.payments.joinToString(", ") { it.method }.ifEmpty { null },
					cashReceivedCents = if (changeDue > 0.0) Money.toCents(changeDue) else null,
					changeDueCents = Money.toCents(r.change),
					pointsEarned = r.pointsEarned.takeIf { it > 0 },
					pointsRedeemed = r.pointsRedeemed.takeIf { it > 0 },
					updatedBalance = r.customerPointsBalance,
					receiptId = r.id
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
					companyName = s.companyName,
					welcomeText = s.customerDisplayWelcomeText,
					noticeText = s.shopNotice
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
				companyName = s.companyName,
				welcomeText = s.customerDisplayWelcomeText,
				noticeText = s.shopNotice,
				lines = lines.map { line ->
					val unit = if (line.comped) 0.0 else
						(line.item.price + line.modifiers.sumOf { it.priceDelta }) * (1 - line.discountPct / 100)
					CustomerDisplayItem(
						name = line.item.name,
						qty = line.qty,
						unitPriceCents = Money.toCents(unit),
						lineTotalCents = Money.toCents(line.qty * unit),
						lineTotalFormatted = formatUsd(line.qty * unit),
						modifiers = line.modifiers.map { it.name },
						note = line.note,
						seat = line.seatNumber
					)
				},
				subtotalCents = Money.toCents(bill.subtotal),
				taxCents = Money.toCents(bill.tax),
				discountCents = Money.toCents(bill.discount),
				loyaltyDiscountCents = Money.toCents(bill.loyaltyDiscount),
				tipCents = Money.toCents(bill.tip),
				totalCents = Money.toCents(bill.total),
				customerName = cust?.name?.ifBlank { _customerName.value.ifBlank { null } },
				customerPhone = if (_customerPhone.value.isNotBlank()) maskPhone(_customerPhone.value) else null,
				customerPointsBalance = cust?.points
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
}
