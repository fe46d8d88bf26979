/*
 * Holds one cash-drawer shift: its opening and closing times and staff, starting, expected and
 * actual cash, notes, and status.
 */
package com.example.restaurantpos.data

data class DrawerShift(
    val id: Long = 0,
    val openedAt: Long,
    val closedAt: Long = 0,
    val openedBy: String,
    val closedBy: String = "",
    val startingCash: Double,
    val actualCash: Double = 0.0,
    val expectedCash: Double = 0.0,
    val notes: String = "",
    val status: String = "open"
)
