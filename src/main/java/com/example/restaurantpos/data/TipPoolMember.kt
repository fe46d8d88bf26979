/*
 * Holds one staff member's hours, weight and eligibility for the tip pool, plus their share
 * fields.
 */
package com.example.restaurantpos.data

data class TipPoolMember(
    val userId: String,
    val userName: String,
    val role: Role,
    val hoursWorked: Double,
    val weight: Double = 1.0,
    val isEligible: Boolean = true,
    val tipShare: Double = 0.0,
    val sharePercent: Double = 0.0,
)
