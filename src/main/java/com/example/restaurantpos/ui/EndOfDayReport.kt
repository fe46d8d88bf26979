/*
 * End-of-day sales totals, plus breakdowns of amounts per method and per type.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.MethodTotal

data class EndOfDayReport(
    val date: Long,
    val revenue: Double,
    val refunds: Double,
    val orders: Int,
    val itemsSold: Int,
    val avgTicket: Double,
    val byMethod: List<MethodTotal>,
    val byType: List<Pair<String, Double>>,
)
