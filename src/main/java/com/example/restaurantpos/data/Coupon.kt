/*
 * Holds a discount code with its type, amount and active flag.
 */
package com.example.restaurantpos.data

data class Coupon(
    val code: String,
    val discountType: String = "percent",
    val value: Double = 0.0,
    val active: Boolean = true
)
