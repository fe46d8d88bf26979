/*
 * Checks equal bill splitting and the rules that accept or refuse a set of payments.
 */
package com.example.restaurantpos.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SplitBillCalculatorTest {
    @Test fun equalSplitGivesRemainderPenniesToFirstPayers() {
        // 1003 cents over 4 is 250 with 3 left over, so the first three payers get 251.
        assertEquals(listOf(251L, 251L, 251L, 250L), SplitBillCalculator.splitEquallyCents(1003, 4))
        assertEquals(listOf(2.51, 2.51, 2.51, 2.5), SplitBillCalculator.splitEquallyAmounts(10.03, 4))
    }

    @Test fun tenderRulesRejectShortCashAndTotalMismatch() {
        val cash = Payment(orderId = "o1", method = "cash", amount = 20.0, cashReceived = 19.98)
        // 19.98 in cash received for 20.0 is short, so messages come back; an exact 20.0 gives
        // null.
        assertTrue(TenderRules.check(20.0, true, listOf(cash))!!.isNotEmpty())
        assertTrue(TenderRules.check(20.0, true, emptyList())!!.isNotEmpty())
        assertEquals(null, TenderRules.check(20.0, true, listOf(cash.copy(cashReceived = 20.0))))
        // One cent short of the total is not settled.
        assertFalse(TenderRules.isSettled(10.0, 9.99))
    }
}
