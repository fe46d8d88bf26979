/*
 * Serializable record of one ordered item with its pricing, comp, modifier, seat and course data.
 */
package com.example.restaurantpos.data

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every field to be present in the JSON.
 */
@Serializable
data class OrderHistoryJsonItem(
    val itemName: String,
    val qty: Int,
    val unitPrice: Double,
    val discountPct: Double,
    val comped: Boolean,
    val compReason: String,
    val modifiers: String,
    val seatNumber: Int,
    val course: Int
)
