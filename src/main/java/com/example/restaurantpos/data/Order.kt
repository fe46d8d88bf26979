/*
 * Holds one order as an immutable record; only id, table, total and createdAt must be given, and
 * every other field has a default.
 */
package com.example.restaurantpos.data

/**
 * Every field is val, so marking an order refunded or voided means making a new instance with
 * copy(). Two orders are equal only if all fields match. A new order is paid unless paid=false is
 * passed.
 */
data class Order(
    val id: String,
    val table: String,
    val total: Double,
    val createdAt: Long,
    val paid: Boolean = true,
    val refunded: Boolean = false,
    val refundedBy: String = "",
    val orderType: String = "Dine In",
    val taxPct: Double = 0.0,
    val gratuityPct: Double = 0.0,
    val tipPct: Double = 0.0,
    val guests: Int = 1,
    val paymentMethod: String = "",
    val change: Double = 0.0,
    val savedBy: String = "",
    val paidBy: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerAddress: String = "",
    val splitGroup: String = "",
    // Voids
    val voided: Boolean = false,
    val voidedBy: String = "",
    // Discounts
    val discount: Double = 0.0,
    val couponCode: String = "",
    val voidReason: String = ""
)
