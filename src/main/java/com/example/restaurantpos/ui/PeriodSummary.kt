/*
 * Immutable totals for one reporting period: revenue, counts, average ticket, per-method totals
 * and paid orders.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.MethodTotal
import com.example.restaurantpos.data.Order

data class PeriodSummary(
    val revenue: Double,
    val itemsSold: Int,
    val orders: Int,
    val avgTicket: Double,
    val byMethod: List<MethodTotal>,
    val paid: List<Order>,
)
