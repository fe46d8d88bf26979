/*
 * Checks the money and staff reports that PosRepository and the report helpers compute from stored
 * data. These cover a drawer shift's expected cash and close, timecards, tip pools under each
 * rule, today's summary figures, void and comp loss, the all-day kitchen view, and order history
 * analytics and export. The sale helper commits a paid order with one payment equal to its total,
 * so each report sees a sale as one order, one line and one payment. Times come from the real
 * clock, and each test builds its windows back from it.
 */
package com.example.restaurantpos.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Drawer shifts, timecards, tip pool, today's figures, loss and history reports. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosRepositoryReportsTest {
    private val repo = PosRepository(ApplicationProvider.getApplicationContext<Context>())
    /**
     * The real clock is used because openShift takes no time and stamps the shift itself; sales
     * are placed at its openedAt so they fall inside it.
     */
    private val now = System.currentTimeMillis()
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @After fun close() = repo.closeDatabase()

    /**
     * The defaults are one second ago, dine-in, a single Pho line at the full total, and no tip.
     */
    private suspend fun sale(id: String, total: Double, method: String, at: Long = now - 1000, tip: Double = 0.0,
                             items: List<OrderItem> = listOf(OrderItem(id, "Pho", total, 1)), type: String = OrderTypes.DINE_IN) =
        repo.commitOrder(Order(id, "1", total, at, paymentMethod = method, orderType = type, savedBy = "ann"), items,
            listOf(Payment(id, method, total, tip = tip, createdAt = at)), -1, null, null)

    @Test fun drawerShiftPaidInOutReportCloseAndHistory() = runBlocking {
        val shift = repo.openShift("ann", 100.0, "")
        assertEquals(shift.id, repo.currentShiftFlow.value!!.id)
        repo.recordDrawerTransaction(shift.id, "PAID_IN", 20.0, "change", "ann")
        repo.recordDrawerTransaction(shift.id, "PAID_OUT", 5.5, "milk", "ann")
        sale("C1", 30.0, "Cash", at = shift.openedAt)
        sale("C2", 12.0, "Credit Card", at = shift.openedAt)
        // Expected cash is the 100.0 float plus 30.0 in cash sales plus 20.0 paid in minus 5.5
        // paid out, which is 144.5. Counting 140.0 leaves -4.5. The card sale stays out of it and
        // is listed apart.
        val r = repo.calculateShiftReport(repo.getCurrentShift()!!, 140.0)
        assertEquals(listOf(30.0, 20.0, 5.5, 144.5, -4.5), listOf(r.cashSales, r.paidIn, r.paidOut, r.expectedCash, r.difference))
        assertEquals(listOf("Credit Card" to 12.0), r.nonCashTotals)
        // Counting exactly the 144.5 expected closes the shift with no difference.
        val closed = repo.closeShift(shift.id, 144.5, "bob", "ok")
        assertEquals(0.0, closed.difference, 0.0)
        // Both the query and the flow clear once the shift closes.
        assertNull(repo.getCurrentShift()); assertNull(repo.currentShiftFlow.value)
        val past = repo.getClosedShifts(5).single()
        assertEquals(listOf("closed", "bob", "ok"), listOf(past.status, past.closedBy, past.notes))
        assertEquals(144.5, past.expectedCash, 0.0)
        // Both the paid-in and the paid-out are kept with the shift.
        assertEquals(2, repo.getDrawerTransactions(shift.id).size)
    }

    @Test fun refundedCashSaleLeavesTheExpectedCashOnce() = runBlocking {
        val shift = repo.openShift("ann", 150.0, "")
        sale("R1", 5.55, "Cash", at = shift.openedAt)
        sale("R2", 4.63, "Cash", at = shift.openedAt)
        // The refund takes R2's 4.63 back out, so the sale and the refund cancel.
        repo.refundOrderWithStock("R2", "ann", "Cold")
        repo.recordDrawerTransaction(shift.id, "PAID_IN", 20.0, "change", "ann")
        repo.recordDrawerTransaction(shift.id, "PAID_OUT", 12.5, "milk", "ann")
        val r = repo.calculateShiftReport(repo.getCurrentShift()!!, 160.0)
        // 150.0 + 5.55 + 20.0 - 12.5 = 163.05, and counting 160.0 gives -3.05. Taking the refund
        // off twice would leave 158.42 instead.
        assertEquals(163.05, r.expectedCash, 0.001)
        assertEquals(-3.05, r.difference, 0.001)
    }

    @Test fun timecardsClockInOutEditAddDelete() = runBlocking {
        // ann clocks in two hours ago with the note early.
        val tc = repo.clockIn("ann", "Ann", "early", now - 2 * hour)
        assertEquals(tc.id, repo.getActiveTimecard("ann")!!.id)
        // Clocking in again while a card is open closes the first card at the new time, now -
        // hour.
        repo.clockIn("ann", "Ann", null, now - hour)
        assertEquals(now - hour, repo.getTimecards(userId = "ann").single { it.id == tc.id }.clockOut)
        val open = repo.getAllActiveTimecards().single()
        // Only the second card is open; clocking it out returns true and stores the note.
        assertTrue(repo.clockOut(open.id, "done", now))
        assertEquals("done", repo.getTimecards(now - 3 * hour, now, "ann").single { it.id == open.id }.notes)
        // Saving a copy with an existing id edits that card, while the next line adds a new card
        // for bob.
        assertTrue(repo.saveTimecard(tc.copy(clockOut = now - 90 * 60_000L, notes = "fixed")))
        assertTrue(repo.saveTimecard(Timecard(userId = "bob", userName = "Bob", clockIn = now - hour, clockOut = now)))
        // ann's two cards and bob's one make three.
        assertEquals(3, repo.getTimecards().size)
        assertTrue(repo.deleteTimecard(tc.id))
        assertEquals(2, repo.getTimecards().size)
        assertTrue(repo.getAllActiveTimecards().isEmpty())
    }

    @Test fun tipPoolByHoursEqualAndWeighted() = runBlocking {
        repo.addUser("ann", "1111", Role.WAITER, "Ann")
        repo.addUser("bob", "2222", Role.CASHIER, "Bob")
        // ann works 2 hours, and bob and cy 1 hour each, all inside the window.
        repo.saveTimecard(Timecard(userId = "ann", userName = "Ann", clockIn = now - 3 * hour, clockOut = now - hour))
        repo.saveTimecard(Timecard(userId = "bob", userName = "Bob", clockIn = now - 2 * hour, clockOut = now - hour))
        // cy has no user record.
        repo.saveTimecard(Timecard(userId = "cy", userName = "Cy", clockIn = now - 2 * hour, clockOut = now - hour))
        sale("T1", 50.0, "Credit Card", tip = 20.0)
        sale("T2", 30.0, "Cash", tip = 5.0) // a cash tip is left to the typed cash tips
        val start = now - 4 * hour
        // The override map marks cy as not eligible; 10.0 is the cash tips figure passed in.
        val byHours = repo.calculateTipPool(start, now, 10.0, TipPoolRule.HOURS, mapOf("cy" to (false to 1.0)))
        // Card tips are 20.0 from T1. Adding the 10.0 in cash gives 30.0 over ann's 2 and bob's 1
        // eligible hours, which is 10.0 per hour.
        assertEquals(listOf(20.0, 10.0, 30.0, 3.0, 10.0), listOf(byHours.cardTips, byHours.cashTips, byHours.totalTipPool, byHours.totalEligibleHours, byHours.tipRatePerHour))
        // So ann gets 20.0, bob 10.0 and cy 0.0.
        assertEquals(listOf("ann" to 20.0, "bob" to 10.0, "cy" to 0.0), byHours.members.map { it.userId to it.tipShare })
        // The role comes from bob's user record.
        assertEquals(Role.CASHIER, byHours.members[1].role)
        // Without overrides, all three share equally: 30.0 / 3 = 10.0 each.
        assertEquals(listOf(10.0, 10.0, 10.0), repo.calculateTipPool(start, now, 10.0, TipPoolRule.EQUAL).members.map { it.tipShare })
        // bob gets weight 2.0 and cy is left out; the two eligible members end with 15.0 each of
        // the 30.0.
        val weighted = repo.calculateTipPool(start, now, 10.0, TipPoolRule.ROLE_WEIGHTED, mapOf("bob" to (true to 2.0), "cy" to (false to 1.0)))
        assertEquals(listOf(15.0, 15.0), weighted.members.filter { it.isEligible }.map { it.tipShare })
    }

    @Test fun tipPoolLeavesManagersOutUnlessIncluded() = runBlocking {
        repo.addUser("mo", "3333", Role.MANAGER, "Mo")
        repo.saveTimecard(Timecard(userId = "ann", userName = "Ann", clockIn = now - 2 * hour, clockOut = now - hour))
        repo.saveTimecard(Timecard(userId = "mo", userName = "Mo", clockIn = now - 2 * hour, clockOut = now - hour))
        val start = now - 3 * hour
        // With no card tips, the pool is the 10.0 in cash; ann's one hour takes all of it and the
        // manager gets nothing.
        assertEquals(listOf("ann" to 10.0, "mo" to 0.0), repo.calculateTipPool(start, now, 10.0, TipPoolRule.HOURS).members.map { it.userId to it.tipShare })
        // Marking mo eligible splits the pool 5.0 and 5.0 for their equal hours.
        assertEquals(listOf(5.0, 5.0), repo.calculateTipPool(start, now, 10.0, TipPoolRule.HOURS, mapOf("mo" to (true to 1.0))).members.map { it.tipShare })
    }

    @Test fun todaysFiguresBestSellersAndItemsSold() = runBlocking {
        repo.upsertMenuItem(MenuItem("d1", "Cake", 6.0, "Desserts"))
        // Two Cakes are sold at 6.0 each, linked to their menu item.
        sale("D1", 12.0, "Cash", items = listOf(OrderItem("D1", "Cake", 6.0, 2, menuItemId = "d1")))
        sale("D2", 9.0, "Credit Card", type = OrderTypes.TAKE_OUT)
        // D3 is an open ticket of two Teas for 3 guests on table 4.
        repo.commitOrder(Order("D3", "4", 5.0, now - 60_000, paid = false, guests = 3), listOf(OrderItem("D3", "Tea", 2.5, 2)), emptyList(), -1, null, null)
        repo.clockIn("ann", "Ann", null, now - 30 * 60_000)
        val start = now - 12 * hour
        val day = repo.getDaySummary(start, now)
        // The summary's 2 and 21.0 are the paid D1 and D2 together; the open D3 is not among them.
        assertEquals(PosRepository.DaySummary(2, 21.0, 12.0, 1, 1, 1, 0), day)
        assertEquals(2, repo.getHourlySalesToday(start, now).sumOf { it.count })
        assertEquals(PosRepository.TopSellingItemStat("Cake", 2, 12.0), repo.getTopSellingItemsToday(start, now, 1).single())
        // The Pho in D2 has no menu id, so its 9.0 falls under Other.
        assertEquals(listOf("Desserts" to 12.0, "Other" to 9.0), repo.getCategorySalesToday(start, now).map { it.category to it.gross })
        assertEquals(PosRepository.ActiveTableSummary("4", 3, 1, 5.0, 2, "D3"), repo.getActiveTablesSummary(now).single())
        // ann clocked in 30 minutes ago.
        assertEquals(30L, repo.getActiveStaffSummary(now).single().durationMinutes)
        // Two Cakes, one Pho and the open ticket's two Teas make 5.
        assertEquals(5, repo.totalItemsSoldBetween(start, now))
        // Tea, found only on the open ticket, is not among the best sellers.
        assertEquals(listOf("Cake", "Pho"), repo.getBestSellers(start, now, 5).map { it.itemName })
    }

    @Test fun voidCompSummaryAndAllDayKitchenReport() = runBlocking {
        sale("L1", 10.0, "Cash", items = listOf(OrderItem("L1", "Pho", 10.0, 1)))
        sale("L2", 8.0, "Cash", items = listOf(OrderItem("L2", "Tea", 4.0, 2, comped = true, compReason = "Late")))
        // L1 is voided after payment with the reason Wrong.
        repo.voidOrderWithStock("L1", "bob", true, "Wrong")
        val s = calculateVoidCompSummary(now - hour, now, repo.getOrdersBetween(now - hour, now), repo.getAllItemsBetween(now - hour, now))
        // The voided 10.0 and the comped line (2 × 4.0 = 8.0) make 18.0 lost.
        assertEquals(listOf(18.0, 10.0, 8.0), listOf(s.totalLoss, s.totalVoidAmount, s.totalCompAmount))
        assertEquals(listOf("Wrong" to 10.0, "Late" to 8.0), s.lossByReason)
        assertEquals(setOf("L1", "L2"), s.incidents.map { it.referenceId }.toSet())

        repo.commitOrder(Order("K1", "2", 9.0, now, paid = false), listOf(OrderItem("K1", "Pho", 3.0, 2), OrderItem("K1", "Pho", 3.0, 1, modifiers = KitchenModifiers.HOLD)),
            emptyList(), -1, null, null)
        // Only the open K1 feeds the report, with Pho as its one item.
        val rep = computeAllDayKitchenReport(repo.getKitchenTickets(), now)
        val pho = rep.allItems.single()
        // There are 3 Pho in all: the 2 not held count as cooking and the held one counts as held.
        assertEquals(listOf(3, 2, 1), listOf(pho.totalQty, pho.cookingQty, pho.heldQty))
        assertEquals("2", pho.tables.first().table)
    }

    @Test fun orderHistoryAnalyticsAndExport() = runBlocking {
        // E1 lies 26 hours back, which is still inside the 48-hour window.
        sale("E1", 20.0, "Cash", at = now - 26 * hour)
        sale("E2", 40.0, "Credit Card", tip = 2.0)
        sale("E3", 5.0, "Cash")
        repo.refundOrderWithStock("E3", "bob", "Cold")
        val orders = repo.getOrdersBetween(now - 48 * hour, now)
        val sum = OrderHistoryAnalytics.summarize(orders, nowMillis = now)
        // Net revenue is 20.0 + 40.0. The refunded E3's 5.0 is reported apart and not counted as
        // paid.
        assertEquals(listOf(60.0, 5.0), listOf(sum.totalNetRevenue, sum.totalRefundVoidAmount))
        assertEquals(2, sum.totalPaidOrders)
        // Credit Card, with 40.0, comes before Cash, with 20.0.
        assertEquals(listOf("Credit Card", "Cash"), sum.revenueByPaymentMethod.map { it.label })
        val ids = orders.map { it.id }
        val items = repo.getItemsForOrders(ids); val pays = repo.getPaymentsForOrders(ids)
        val entries = orders.map { OrderHistoryExportEntry(it, items[it.id].orEmpty(), pays[it.id].orEmpty()) }
        // A header line plus one line per order gives 4.
        assertEquals(4, OrderHistoryExporter.buildCsv(entries).trim().lines().size)
        val json = Json.parseToJsonElement(OrderHistoryExporter.buildJson(entries, nowMillis = now)).jsonObject
        assertEquals("3", json["count"]!!.jsonPrimitive.content)
        val e2 = json["orders"]!!.jsonArray.map { it.jsonObject }.single { it["id"]!!.jsonPrimitive.content == "E2" }
        // E2's card tip is written as 2.0.
        assertEquals("2.0", e2["payments"]!!.jsonArray[0].jsonObject["tip"]!!.jsonPrimitive.content)
    }
}
