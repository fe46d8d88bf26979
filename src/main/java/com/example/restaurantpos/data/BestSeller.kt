/*
 * One item's sold quantity and revenue, as a best-seller row.
 */
package com.example.restaurantpos.data

data class BestSeller(
    val itemName: String,
    val qty: Int,
    val revenue: Double,
)
