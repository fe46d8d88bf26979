/*
 * Holds one drawer shift's cash summary, with expected versus counted cash and their difference,
 * plus its transactions and labelled non-cash totals.
 */
package com.example.restaurantpos.data

data class ShiftReport(
    val shift: DrawerShift,
    val cashSales: Double,
    val cashRefunds: Double,
    val paidIn: Double,
    val paidOut: Double,
    val expectedCash: Double,
    val actualCash: Double,
    val difference: Double,
    val transactions: List<DrawerTransaction> = emptyList(),
    val nonCashTotals: List<Pair<String, Double>> = emptyList(),
)
