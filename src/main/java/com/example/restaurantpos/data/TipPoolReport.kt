/*
 * Gathers one period's card and cash tips, pool totals, hourly rate, split rule and members.
 */
package com.example.restaurantpos.data

data class TipPoolReport(
    val startMillis: Long,
    val endMillis: Long,
    val cardTips: Double,
    val cashTips: Double,
    val totalTipPool: Double,
    val totalEligibleHours: Double,
    val tipRatePerHour: Double,
    val rule: TipPoolRule,
    val members: List<TipPoolMember>,
)
