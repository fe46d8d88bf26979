/*
 * Re-syncs the customer display on every tip percentage emission, ignoring the value.
 */
package com.example.restaurantpos.ui

suspend fun PosViewModel.collectTipPctForDisplay() {
    _tipPct.collect { syncCustomerDisplay() }
}
