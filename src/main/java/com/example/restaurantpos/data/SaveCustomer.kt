/*
 * Hands saving a customer straight to saveCustomerLocked, adding no logic of its own.
 */
package com.example.restaurantpos.data

/** Save a customer. */
suspend fun PosRepository.saveCustomer(customer: Customer) {
    saveCustomerLocked(customer)
}
