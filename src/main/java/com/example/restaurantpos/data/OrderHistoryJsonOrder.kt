/*
 * Carries one order as a flat record for order-history JSON: totals, percentages, status flags and
 * staff names as plain fields, plus nested line items and payments.
 */
package com.example.restaurantpos.data

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every key is present. The three created-at
 * fields are stored separately, and nothing here keeps them in agreement.
 */
@Serializable
data class OrderHistoryJsonOrder(
    val id: String,
    val status: String,
    val createdAt: Long,
    val createdAtFormatted: String,
    val createdAtIso: String,
    val orderType: String,
    val table: String,
    val splitGroup: String,
    val guests: Int,
    val customerName: String,
    val customerPhone: String,
    val customerAddress: String,
    val savedBy: String,
    val paidBy: String,
    val paymentMethod: String,
    val discount: Double,
    val couponCode: String,
    val taxPct: Double,
    val gratuityPct: Double,
    val tipPct: Double,
    val total: Double,
    val change: Double,
    val paid: Boolean,
    val refunded: Boolean,
    val refundedBy: String,
    val voided: Boolean,
    val voidedBy: String,
    val voidReason: String,
    val items: List<OrderHistoryJsonItem>,
    val payments: List<OrderHistoryJsonPayment>
)
