/*
 * Report periods, each pairing a display label with the caption used when comparing against the
 * preceding period.
 */
package com.example.restaurantpos.ui

enum class ReportPeriod(val label: String, val vsLabel: String) {
    TODAY("Today", "vs Last Day"),
    WEEK("This Week", "vs Last Week"),
    MONTH("This Month", "vs Last Month"),
    YEAR("This Year", "vs Last Year"),
    CUSTOM("Custom", "vs Previous Range")
}
