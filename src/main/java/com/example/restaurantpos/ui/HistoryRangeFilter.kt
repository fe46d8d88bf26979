/*
 * Set of history time spans, each with its display label.
 */
package com.example.restaurantpos.ui

internal enum class HistoryRangeFilter(val label: String) { TODAY("Today"), WEEK("7 Days"), MONTH("30 Days"), ALL("All Time") }
