/*
 * Re-syncs the customer display on every cart emission, ignoring the emitted value.
 */
package com.example.restaurantpos.ui

suspend fun PosViewModel.collectCartForDisplay() {
    _cart.collect { syncCustomerDisplay() }
}
