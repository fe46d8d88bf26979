package com.example.restaurantpos.data

/** 班次统计：每人一行。 */
data class StaffTimecardSummary(
    val userId: String,
    val userName: String,
    val shiftsCount: Int,
    val totalHours: Double,
    val activeTimecard: Timecard? = null
)
