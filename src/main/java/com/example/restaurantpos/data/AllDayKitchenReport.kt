/*
 * Snapshot of all-day kitchen totals across open tickets, with item summaries both grouped by
 * course and flat.
 */
package com.example.restaurantpos.data

data class AllDayKitchenReport(
    val timestamp: Long,
    val totalOpenTickets: Int,
    val totalPendingPortions: Int,
    val totalCookingPortions: Int,
    val totalHeldPortions: Int,
    val totalAllergyPortions: Int,
    val itemsByCourse: Map<Int, List<AllDayItemSummary>>,
    val allItems: List<AllDayItemSummary>,
)
