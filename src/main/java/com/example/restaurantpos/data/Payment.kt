/*
 * Records one payment on an order: method, amount, tip, cash tendered, creation time and payer.
 */
package com.example.restaurantpos.data

data class Payment(
    val orderId: String,
    val method: String,
    val amount: Double,
    val tip: Double = 0.0,
    val cashReceived: Double = 0.0,
    val createdAt: Long = 0L,
    val paidBy: String = ""
)
