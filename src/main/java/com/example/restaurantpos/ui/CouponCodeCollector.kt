/*
 * Refreshes the customer display whenever a coupon code is emitted; the code's text itself is not
 * used.
 */
package com.example.restaurantpos.ui

import kotlinx.coroutines.flow.FlowCollector

internal class CouponCodeCollector(private val vm: PosViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        vm.syncCustomerDisplay()
    }
}
