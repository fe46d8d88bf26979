/*
 * Top-level object of a JSON order-history export: when it was made, the range, status and search
 * filters, and the orders.
 */
package com.example.restaurantpos.data

import kotlinx.serialization.Serializable

@Serializable
internal data class OrderHistoryJsonPayload(
    val exportedAt: String,
    val count: Int,
    val rangeFilter: String,
    val statusFilter: String,
    val searchQuery: String,
    val orders: List<OrderHistoryJsonOrder>
)
