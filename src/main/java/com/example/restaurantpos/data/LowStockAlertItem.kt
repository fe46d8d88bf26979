package com.example.restaurantpos.data

/** Élément d'alerte de stock faible. */
data class LowStockAlertItem(
    val id: String,
    val name: String,
    val currentStock: Int,
    val threshold: Int,
    val isOutOfStock: Boolean
)
