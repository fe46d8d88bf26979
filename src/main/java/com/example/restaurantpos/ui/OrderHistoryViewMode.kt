/*
 * Two view modes, each holding a fixed label string.
 */
package com.example.restaurantpos.ui

internal enum class OrderHistoryViewMode(val label: String) {
    LIST("Transactions"), DASHBOARD("Dashboard")
}
