/*
 * Re-syncs the customer display whenever the redeem loyalty points flow emits, ignoring the value.
 */
package com.example.restaurantpos.ui

suspend fun PosViewModel.collectRedeemForDisplay() {
    _redeemLoyaltyPoints.collect { syncCustomerDisplay() }
}
