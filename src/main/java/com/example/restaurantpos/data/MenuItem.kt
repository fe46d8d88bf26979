/*
 * Holds one menu entry as an immutable value: sale data, availability, stock, low-stock threshold
 * and online-listing flags.
 */
package com.example.restaurantpos.data

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit any field that has a default, and that field then takes its default.
 */
@Serializable
data class MenuItem(
    val id: String,
    val name: String,
    val price: Double,
    val category: String,
    val available: Boolean = true,
    val imagePath: String? = null,
    val color: String? = null,

    val barcode: String = "",
    val stock: Int = -1,

    // порог предупреждения о низком остатке
    val lowStock: Int = 0,

    val publishOnline: Boolean = true,
    val description: String = "",
)
