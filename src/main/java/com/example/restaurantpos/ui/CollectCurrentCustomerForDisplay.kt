/*
 * Re-syncs the customer display whenever the current customer flow emits, ignoring the value.
 */
package com.example.restaurantpos.ui

suspend fun PosViewModel.collectCurrentCustomerForDisplay() {
    _currentCustomer.collect { syncCustomerDisplay() }
}
