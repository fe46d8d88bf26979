/*
 * One payment in the JSON order-history export; amounts are Doubles and the creation time is a
 * Long.
 */
package com.example.restaurantpos.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderHistoryJsonPayment(
    val method: String,
    val amount: Double,
    val tip: Double,
    val cashReceived: Double,
    val createdAt: Long,
    val paidBy: String
)
