package com.example.restaurantpos.data

// Item within an order.
data class OrderItem(
    val orderId: String,
    val itemName: String,
    val price: Double,
    val qty: Int,
    val discountPct: Double = 0.0,
    val comped: Boolean = false,
    val modifiers: String = "",
    val menuItemId: String = "",
    val lineId: Long = 0L,
    val kitchenDone: Boolean = false,
    val seatNumber: Int = 0,
    val course: Int = 1,
    val compReason: String = ""
)
