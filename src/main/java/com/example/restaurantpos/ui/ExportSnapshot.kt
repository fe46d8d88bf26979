/*
 * Bundle of a label, a period range and a list of orders.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Order

data class ExportSnapshot(
    val label: String,
    val range: PeriodRange,
    val orders: List<Order>,
)
