/*
 * Records one incident with its timestamp, type string, reference, table, target, amount, reason
 * and staff.
 */
package com.example.restaurantpos.data

data class VoidCompLossIncident(
    val timestamp: Long,
    val type: String,
    val referenceId: String,
    val tableName: String,
    val targetName: String,
    val amount: Double,
    val reason: String,
    val staff: String,
)
