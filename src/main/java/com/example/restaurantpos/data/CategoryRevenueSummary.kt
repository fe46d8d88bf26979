/*
 * One labelled category's revenue, its order count and its percentage share.
 */
package com.example.restaurantpos.data

data class CategoryRevenueSummary(
    val label: String,
    val amount: Double,
    val orderCount: Int,
    val sharePct: Double,
)
