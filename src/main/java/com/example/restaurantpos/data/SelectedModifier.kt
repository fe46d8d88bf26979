package com.example.restaurantpos.data

/**
 * A modifier option the customer picked, with the group it belongs to and
 * its price change.
 */
data class SelectedModifier(
    val optionId: String,
    val groupId: String,
    val name: String,
    val priceDelta: Double = 0.0,
)
