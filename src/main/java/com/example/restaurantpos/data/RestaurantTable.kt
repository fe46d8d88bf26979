/*
 * Floor table with a name, seat count, status text and section, defaulting to Ungrouped.
 */
package com.example.restaurantpos.data

data class RestaurantTable(
    val name: String,
    val seats: Int,
    val status: String,
    val section: String = "Ungrouped"
)
