/*
 * One ordered menu item and quantity; the other fields default to no discount, comp, modifiers,
 * note or hold, with seat 0 and course 1.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.SelectedModifier

data class CartLine(
    val item: MenuItem,
    val qty: Int,
    val discountPct: Double = 0.0,
    val comped: Boolean = false,
    val modifiers: List<SelectedModifier> = emptyList(),
    val note: String = "",
    val hold: Boolean = false,
    val seatNumber: Int = 0,
    val course: Int = 1,
    val compReason: String = "",
    val dietaryTags: List<String> = emptyList(),
)
