package com.example.restaurantpos.data

/** 某一天的营收汇总。 */
data class DailyRevenuePoint(
    val dayStartMillis: Long,    // 当天起始时间（毫秒）
    val dateLabel: String,       // 图轴标签
    val fullDateLabel: String,   // 完整日期标签
    val netRevenue: Double,      // 营收
    val orderCount: Int,         // 单数
    val refundedVoidedAmount: Double,  // 退款/作废金额
    val issueCount: Int,         // 退款/作废单数
) {
    /** 客单价 = 营收 / 单数；空期为 0。*/
    val avgTicket: Double get() = if (orderCount > 0) netRevenue / orderCount else 0.0
}
