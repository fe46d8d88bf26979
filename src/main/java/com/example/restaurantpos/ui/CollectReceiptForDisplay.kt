/*
 * Re-syncs the customer display on every receipt emission, ignoring the emitted value.
 */
package com.example.restaurantpos.ui

suspend fun PosViewModel.collectReceiptForDisplay() {
    _receipt.collect { syncCustomerDisplay() }
}
