package com.example.restaurantpos.data

/** A non-sale cash-drawer event inside a shift. */
data class DrawerTransaction(
    val id: Long = 0,
    val shiftId: Long,
    val type: String,
    val amount: Double,
    val reason: String = "",
    val user: String = "",
    val createdAt: Long = 0
)
