/*
 * Set of history status filters, each with its display label.
 */
package com.example.restaurantpos.ui

internal enum class HistoryStatusFilter(val label: String) { ALL("All"), PAID("Paid"), REFUNDED("Refunded"), VOIDED("Voided") }
