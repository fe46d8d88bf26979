/*
 * Outcome of a customer CSV parse: merged customers, skipped-row count, non-blank row total.
 */
package com.example.restaurantpos.data

data class CustomerImportPlan(
    val customers: List<Customer>,
    val skippedNoPhone: Int,
    val totalRows: Int,
)
