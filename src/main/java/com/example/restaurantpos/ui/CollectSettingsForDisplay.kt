/*
 * Re-syncs the customer display on every settings emission, ignoring the emitted value.
 */
package com.example.restaurantpos.ui

suspend fun PosViewModel.collectSettingsForDisplay() {
    settings.collect { syncCustomerDisplay() }
}
