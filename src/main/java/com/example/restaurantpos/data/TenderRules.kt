/*
 * Validates a tender's payments against an order total and decides whether an applied amount
 * settles a total, using no IO or shared state.
 */
package com.example.restaurantpos.data

import kotlin.math.abs

/**
 * Pure, IO-free tender policy. Validates the invariants that protect money
 * and compliance — in particular "已结账 must carry a payment record".
 */
object TenderRules {
    /** Rounding tolerance for money compared in doubles. */
    const val TOLERANCE = 0.01

    /**
     * Returns null when the tender is valid, otherwise a Chinese reason.
     *
     * Enforced:
     *  - a `已结账` order must carry at least one payment record
     *  - each payment: method not blank; amount/cashReceived/tip >= 0
     *  - a cash line's cash received covers that line: cashReceived >= amount (within TOLERANCE);
     *    zero cash received is not checked
     *  - sum(payment.amount) must equal the order total (within TOLERANCE)
     */
    fun check(total: Double, paid: Boolean, payments: List<Payment>): String? {
        // No payments is accepted only for an unpaid order; a paid order with none is rejected.
        if (payments.isEmpty()) {
            return if (paid) "已结账单缺少付款记录" else null
        }
        for (p in payments) {
            if (p.method.isBlank()) return "付款方式为空"
            if (p.amount < 0.0) return "付款金额为负：${p.amount}"
            if (p.cashReceived < 0.0) return "现金收款为负：${p.cashReceived}"
            if (p.tip < 0.0) return "小费为负：${p.tip}"
            if (p.method.contains("cash", ignoreCase = true)) {
                // Matches any method containing "cash" in any case; e.g. amount 20.00 with
                // cashReceived 19.98 gives 19.99 < 20.00, so the line is rejected.
                if (p.cashReceived > 0 && p.cashReceived + TOLERANCE < p.amount) {
                    return "现金收款 ${p.cashReceived} 少于本行应收 ${p.amount}"
                }
            }
        }
        // Per-line checks finish first, so a bad line's message wins over a total mismatch; e.g.
        // payments 10.00 + 5.00 against total 15.02 differ by about -0.02 and are rejected.
        val sum = payments.sumOf { it.amount }
        val diff = sum - total
        if (abs(diff) > TOLERANCE) {
            return "付款合计 $sum 与账单 $total 不一致（差 $diff）"
        }
        return null
    }

    /**
     * Whether [applied] settles [total]: true only when neither the shortfall nor the
     * excess reaches half a cent.
     */
    fun isSettled(total: Double, applied: Double): Boolean {
        // A half-cent threshold, tighter than TOLERANCE; e.g. total 10.00, applied 9.996 leaves a
        // 0.004 shortfall, so it counts as settled.
        val shortAmt = (total - applied).coerceAtLeast(0.0)
        val overAmt = (applied - total).coerceAtLeast(0.0)
        return shortAmt < 0.005 && overAmt < 0.005
    }
}
