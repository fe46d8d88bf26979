/*
 * Collects menu version changes, suspending the caller for as long as the flow emits.
 */
package com.example.restaurantpos.ui

/** Refreshes the low-stock alerts whenever the menu version changes. */
suspend fun PosViewModel.collectMenuVersionForLowStock() {
    _menuVersion.collect { refreshLowStockAlerts() }
}
