package com.example.restaurantpos.data

/**
 * Summary of void, refund and comp losses between [startMillis] and [endMillis].
 */
data class VoidCompSummary(
    val startMillis: Long,
    val endMillis: Long,
    val totalLoss: Double,
    val totalVoidCount: Int,
    val totalVoidAmount: Double,
    val totalRefundCount: Int,
    val totalRefundAmount: Double,
    val totalCompCount: Int,
    val totalCompAmount: Double,
    val lossByReason: List<Pair<String, Double>>,
    val lossByStaff: List<Pair<String, Double>>,
    val incidents: List<VoidCompLossIncident>
)
