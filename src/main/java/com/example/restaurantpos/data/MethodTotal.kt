/*
 * Pairs a method name with a summed amount and order count.
 */
package com.example.restaurantpos.data

data class MethodTotal(
    val method: String,
    val amount: Double,
    val orders: Int,
)
