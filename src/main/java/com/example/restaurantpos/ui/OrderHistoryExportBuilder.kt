/*
 * Builds an order history export string by loading items and payments for all given orders in two
 * batched repository calls. It then pairs each order with its own items and payments and renders
 * the result as CSV or JSON. Only the JSON output receives the range, status and search filter
 * text.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderHistoryExportEntry
import com.example.restaurantpos.data.OrderHistoryExportFormat
import com.example.restaurantpos.data.OrderHistoryExporter

internal suspend fun PosViewModel.exportOrderHistory(
    orders: List<Order>,
    format: OrderHistoryExportFormat,
    rangeFilter: String,
    statusFilter: String,
    searchQuery: String,
): String {
    val orderIds = orders.map { it.id }
    val itemsByOrderId = repo.getItemsForOrders(orderIds)
    val paymentsByOrderId = repo.getPaymentsForOrders(orderIds)

    // Entries follow the order of the input list. An order with no items or payments gets an empty
    // list from orEmpty instead of failing.
    val entries = orders.map { order ->
        OrderHistoryExportEntry(
            order,
            itemsByOrderId[order.id].orEmpty(),
            paymentsByOrderId[order.id].orEmpty(),
        )
    }

    return when (format) {
        OrderHistoryExportFormat.CSV -> OrderHistoryExporter.buildCsv(entries)
        OrderHistoryExportFormat.JSON -> OrderHistoryExporter.buildJson(
            entries,
            rangeFilter,
            statusFilter,
            searchQuery,
        )
    }
}
