/*
 * Groups one order with its items and payments as a single export record.
 */
package com.example.restaurantpos.data

data class OrderHistoryExportEntry(
    val order: Order,
    val items: List<OrderItem>,
    val payments: List<Payment>
)
