/*
 * Re-syncs the customer display on every party size emission, suspending while collecting.
 */
package com.example.restaurantpos.ui

suspend fun PosViewModel.collectPartySizeForDisplay() {
    _partySize.collect { syncCustomerDisplay() }
}
