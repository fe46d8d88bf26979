/*
 * Sets the current customer for a recalled order. It prefers the stored record for the normalized
 * phone and otherwise builds one from the order's name and address.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.normalizePhone

internal suspend fun PosViewModel.recallOrderCustomer(order: Order) {
    // The normalized phone serves as both the lookup key and the new customer's phone.
    val normalized = normalizePhone(order.customerPhone)
    _currentCustomer.value = repo.getCustomer(normalized)
        ?: Customer(normalized, order.customerName, order.customerAddress)
}
