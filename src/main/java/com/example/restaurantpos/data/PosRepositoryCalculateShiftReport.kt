/*
 * Builds a cash-drawer report for one shift. Payment totals in the shift window are split into
 * cash and non-cash methods, and refunds involving cash and the drawer's paid-in and paid-out
 * transactions are summed. The payment totals already leave refunded orders out, so the expected
 * cash is the float, cash sales and paid-ins less paid-outs, compared with the counted cash to
 * produce the variance.
 */
package com.example.restaurantpos.data

internal suspend fun PosRepository.doCalculateShiftReport(shift: DrawerShift, actualCashOverride: Double? = null): ShiftReport {
        val startTime = shift.openedAt
        // An open shift (closedAt of 0 or less) is measured up to the current time.
        val endTime = if (shift.closedAt > 0) shift.closedAt else System.currentTimeMillis()

        val paymentTotals = getMethodTotals(startTime, endTime)
        // Any method whose name contains "Cash", ignoring case, counts as cash; all others are
        // kept as separate method totals.
        var cashSales = paymentTotals.filter { it.method.contains("Cash", true) }.sumOf { it.amount }
        val nonCashTotals = paymentTotals.filter { !it.method.contains("Cash", true) }.map { it.method to it.amount }

        // Refunded orders in the shift window that were paid fully or partly in cash
        val refundsCursor = db.rawQuery(
            """SELECT COALESCE(SUM(o.total), 0)
               FROM orders o
               WHERE o.refunded = 1 AND o.created_at BETWEEN ? AND ?
                 AND (o.payment_method LIKE '%Cash%' OR EXISTS (SELECT 1 FROM payments pm WHERE pm.order_id = o.id AND pm.method LIKE '%Cash%'))""",
            arrayOf(startTime.toString(), endTime.toString())
        )

        val refundsTotal = if (refundsCursor.moveToFirst()) refundsCursor.money(0) else 0.0
        refundsCursor.close()

        val drawerTransactions = getDrawerTransactions(shift.id)
        val paidIns = drawerTransactions.filter { it.type == "PAID_IN" }.sumOf { it.amount }
        val paidOuts = drawerTransactions.filter { it.type == "PAID_OUT" }.sumOf { it.amount }

        // Expected cash is clamped at zero, so 100 starting cash, 50 cash sales and 200 paid out
        // gives −50, reported as 0.
        val expectedCash = (shift.startingCash + cashSales + paidIns - paidOuts).coerceAtLeast(0.0)
        val actualCash = actualCashOverride ?: shift.actualCash
        val variance = actualCash - expectedCash

        return ShiftReport(shift, cashSales, refundsTotal, paidIns, paidOuts, expectedCash, actualCash, variance, drawerTransactions, nonCashTotals)
    }
