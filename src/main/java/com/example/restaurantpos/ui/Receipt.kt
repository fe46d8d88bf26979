/*
 * Holds one bill as immutable data: table, cart lines, the total and its breakdown, tenders,
 * change, staff, customer and loyalty points; only paymentMethod is derived.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Payment

/**
 * subtotal defaults to whatever total is passed. paymentMethod is recomputed on each read and is
 * left out of equals and copy: tenders Cash then Card give "Cash, Card", no tenders give "".
 */
data class Receipt(
    val id: String,
    val table: String,
    val lines: List<CartLine>,
    val total: Double,
    val createdAt: Long,
    val taxPct: Double = 0.0,
    val gratuityPct: Double = 0.0,
    val tipPct: Double = 0.0,
    val subtotal: Double = total,
    val tax: Double = 0.0,
    val gratuity: Double = 0.0,
    val tip: Double = 0.0,
    val lineDiscount: Double = 0.0,
    val discount: Double = 0.0,
    val couponCode: String = "",
    val guests: Int = 1,
    /** Tenders taken to settle the bill. */
    val payments: List<Payment> = emptyList(),
    /** Cash returned to the guest. */
    val change: Double = 0.0,
    val savedBy: String = "",
    val paidBy: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerAddress: String = "",
    val pointsEarned: Int = 0,
    val pointsRedeemed: Int = 0,
    val customerPointsBalance: Int = 0,
    val orderType: String = "",
) {
    /** Payment methods joined with ", ". */
    val paymentMethod: String get() = payments.joinToString(", ") { it.method }
}
