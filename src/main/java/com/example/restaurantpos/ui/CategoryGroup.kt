package com.example.restaurantpos.ui

/**
 * One level of menu grouping: a named group wrapping one or more leaf categories.
 */
data class CategoryGroup(val name: String, val leaves: List<String>)
