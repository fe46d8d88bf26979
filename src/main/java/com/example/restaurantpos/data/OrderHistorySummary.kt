package com.example.restaurantpos.data

// Analytics aggregates computed over the order history.
data class OrderHistorySummary(
    val dailyPoints: List<DailyRevenuePoint>,
    val totalNetRevenue: Double,
    val totalPaidOrders: Int,
    val averageDailyRevenue: Double,
    val averageTicket: Double,
    val peakDay: DailyRevenuePoint?,
    val totalRefundVoidAmount: Double,
    val totalIssueCount: Int,
    val revenueByOrderType: List<CategoryRevenueSummary>,
    val revenueByPaymentMethod: List<CategoryRevenueSummary>,
    // Revenue trend in percent; null when not available.
    val trendDeltaPct: Double?
)
