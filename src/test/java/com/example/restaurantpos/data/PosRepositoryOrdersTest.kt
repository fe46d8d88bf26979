/*
 * Runs order flows through PosRepository on its real database. It commits paid and open orders
 * with lines, payments, stock, table and customer updates, then edits, splits, merges and moves
 * open tickets. It also voids, refunds and deletes orders with stock returned, fires kitchen
 * lines, queries history and imports, and records online orders. The helpers build orders at the
 * fixed time t0, paid by Cash unless paid is false. Lines take stock from a menu item only when
 * menuId is given. Each commit passes -1 as the stock multiplier, which the assertions show takes
 * each line's quantity off stock.
 */
package com.example.restaurantpos.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.net.OnlineOrderClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Orders, tickets, payments, stock, kitchen and online orders. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosRepositoryOrdersTest {
    private val repo = PosRepository(ApplicationProvider.getApplicationContext<Context>())
    /**
     * A fixed base time keeps the date windows and the time order in the history test exact.
     */
    private val t0 = 1_700_000_000_000L

    @After fun close() = repo.closeDatabase()

    /**
     * Open orders carry no payment method.
     */
    private fun order(id: String, table: String, total: Double, paid: Boolean = true, at: Long = t0) =
        Order(id, table, total, at, paid = paid, paymentMethod = if (paid) "Cash" else "", savedBy = "ann")
    /**
     * The first argument is the id of the order the line belongs to.
     */
    private fun line(id: String, name: String, price: Double, qty: Int, menuId: String = "", mods: String = "", course: Int = 1) =
        OrderItem(id, name, price, qty, modifiers = mods, menuItemId = menuId, course = course)
    private suspend fun stock(id: String) = repo.getMenu().single { it.id == id }.stock
    private suspend fun table(name: String) = repo.getTables().single { it.name == name }.status

    @Test fun paidOrderWithPaymentsStockLowStockAndCustomer() = runBlocking {
        repo.upsertMenuItem(MenuItem("m1", "Wings", 8.5, "Starters", stock = 6, lowStock = 4))
        // The total of 21.75 is the sum of the two payments below: 10.0 in cash and 11.75 by card.
        val o = order("A1", "1", 21.75).copy(discount = 2.0, couponCode = "SAVE", tipPct = 0.1, customerPhone = "5550001111")
        val items = listOf(line("A1", "Wings", 8.5, 2, "m1", "Extra hot"), line("A1", "Tea", 2.0, 1).copy(comped = true, compReason = "Wait"))
        val pays = listOf(Payment("A1", "Cash", 10.0, cashReceived = 20.0, createdAt = t0), Payment("A1", "Credit Card", 11.75, tip = 1.5, createdAt = t0))
        // With multiplier -1, two Wings take stock from 6 to 4; the Tea line has no menu id and
        // changes no stock.
        repo.commitOrder(o, items, pays, -1, "1" to "occupied", Customer("5550001111", "Lee"))
        // The whole order, with discount, coupon, tip percent and phone, reads back equal.
        assertEquals(o, repo.getOrder("A1"))
        assertEquals(items.map { it.itemName to it.modifiers }, repo.getItemsForOrder("A1").map { it.itemName to it.modifiers })
        assertEquals(1.5, repo.getPayments("A1").sumOf { it.tip }, 1e-9)
        assertEquals(4, stock("m1"))
        // Stock of 4 against a lowStock of 4 counts as low once alerts are on, so the threshold is
        // inclusive.
        assertTrue(PosSettings().copy(inventoryAlertsEnabled = true).isItemLowStock(repo.getMenu().single { it.id == "m1" }))
        assertEquals("occupied", table("1"))
        assertEquals("Lee", repo.getCustomer("5550001111")!!.name)
        // A paid order without payments is refused and writes nothing.
        runCatching { repo.commitOrder(order("A2", "2", 5.0), emptyList(), emptyList(), -1, null, null) }
        assertNull(repo.getOrder("A2"))
    }

    @Test fun openTicketSaveRecallEditPaySplitDelete() = runBlocking {
        // No payments and paid set to false make this an open ticket on table 2.
        repo.commitOrder(order("T1", "2", 12.0, paid = false), listOf(line("T1", "Pho", 9.0, 1), line("T1", "Tea", 3.0, 1)), emptyList(), -1, "2" to "occupied", null)
        val open = repo.getOpenTickets().single()
        // The edit passes the full new line list: the two stored lines plus one more Tea. The
        // stored lines are replaced by it, giving 3 in all.
        repo.commitOrderEdit(open.copy(total = 15.0), repo.getItemsForOrder("T1") + line("T1", "Tea", 3.0, 1), emptyList(), emptyList(), null, null)
        assertEquals(3, repo.getItemsForOrder("T1").size)
        // T1 keeps the Pho at 9.0, and the new T2 gets two Teas at 6.0; both stay open on table 2.
        repo.splitTicket(listOf(
            SplitCheck(open.copy(total = 9.0), listOf(line("T1", "Pho", 9.0, 1))),
            SplitCheck(order("T2", "2", 6.0, paid = false), listOf(line("T2", "Tea", 3.0, 2)))
        ), "T1", false, "2")
        assertEquals(listOf("T1", "T2"), repo.getOpenTickets().map { it.id })
        // Editing T1 to paid, with a matching 9.0 cash payment, takes it off the open tickets.
        repo.commitOrderEdit(open.copy(total = 9.0, paid = true, paymentMethod = "Cash"), repo.getItemsForOrder("T1"),
            listOf(Payment("T1", "Cash", 9.0)), emptyList(), null, null)
        assertEquals(listOf("T2"), repo.getOpenTickets().map { it.id })
        // Deleting the last open ticket on table 2 sets the table back to free.
        repo.deleteOpenTicket("T2")
        assertTrue(repo.getOpenTickets().isEmpty())
        assertEquals("free", table("2"))
    }

    @Test fun mergeAndTransferTicketsAndTables() = runBlocking {
        repo.commitOrder(order("M1", "3", 5.0, paid = false), listOf(line("M1", "A", 5.0, 1)), emptyList(), -1, "3" to "occupied", null)
        repo.commitOrder(order("M2", "4", 7.0, paid = false, at = t0 + 1), listOf(line("M2", "B", 7.0, 1)), emptyList(), -1, "4" to "occupied", null)
        // Merging M2 into M1 adds the totals (5.0 plus 7.0 is 12.0), moves M2's line over and
        // frees its table 4.
        repo.mergeTickets(listOf("M2"), "M1")
        assertEquals(12.0, repo.getOrder("M1")!!.total, 0.0)
        assertEquals(2, repo.getItemsForOrder("M1").size)
        assertEquals("free", table("4"))
        // Moving a ticket frees its old table 3 and occupies table 5.
        repo.transferTicket("M1", "5")
        assertEquals("5", repo.getOrder("M1")!!.table)
        assertEquals("free", table("3")); assertEquals("occupied", table("5"))
        // Transferring a table moves the tickets on it, so M1 follows from 5 to 6.
        repo.transferTable("5", "6")
        assertEquals("6", repo.getOrder("M1")!!.table)
        repo.commitOrder(order("M3", "7", 1.0, paid = false), listOf(line("M3", "C", 1.0, 1)), emptyList(), -1, "7" to "occupied", null)
        // M3 on table 7 is folded into M1: 12.0 plus 1.0 gives 13.0, only M1 stays open, and table
        // 7 is free.
        repo.mergeTables("7", "6", true)
        assertEquals(listOf("M1"), repo.getOpenTickets().map { it.id })
        assertEquals(13.0, repo.getOrder("M1")!!.total, 0.0)
        assertEquals("free", table("7"))
    }

    @Test fun voidRefundDeleteRestoreStock() = runBlocking {
        repo.upsertMenuItem(MenuItem("s1", "Pie", 4.0, "Desserts", stock = 10))
        repo.commitOrder(order("V1", "8", 4.0, paid = false), listOf(line("V1", "Pie", 4.0, 1, "s1")), emptyList(), -1, "8" to "occupied", null)
        // The first void flips the order; a second void returns 0 because nothing changes.
        assertTrue(stateFlipSucceeded(repo.voidOrderWithStock("V1", "ann", reason = "Mistake")))
        assertEquals(0, repo.voidOrderWithStock("V1", "ann", reason = "again"))
        // Pie stock went from 10 to 9 on the commit and is back to 10, and table 8 is free.
        assertEquals(10, stock("s1")); assertEquals("free", table("8"))
        for (id in listOf("P1", "P2", "P3"))
            repo.commitOrder(order(id, "1", 8.0), listOf(line(id, "Pie", 4.0, 2, "s1")), listOf(Payment(id, "Cash", 8.0)), -1, null, null)
        // Three paid orders of two pies each take stock from 10 to 4.
        assertEquals(4, stock("s1"))
        // Refunding returns 1 the first time and 0 the second, so a refund happens only once.
        assertEquals(1, repo.refundOrderWithStock("P1", "ann", "Cold"))
        assertEquals(0, repo.refundOrderWithStock("P1", "ann", "Cold"))
        assertEquals(1, repo.voidOrderWithStock("P2", "ann", true, "Wrong"))
        assertEquals(1, repo.deletePaidOrder("P3"))
        // The refund, the void and the delete each put two pies back: 4 plus 6 is 10.
        assertEquals(10, stock("s1"))
        assertTrue(repo.getOrder("P1")!!.refunded); assertTrue(repo.getOrder("P2")!!.voided); assertNull(repo.getOrder("P3"))
        // Deleting a paid order removes its payments too.
        assertTrue(repo.getPayments("P3").isEmpty())
    }

    @Test fun kitchenFireAndDone() = runBlocking {
        // Every line starts held, and B and C are in course 2.
        val hold = KitchenModifiers.HOLD
        repo.commitOrder(order("K1", "2", 6.0, paid = false), listOf(line("K1", "A", 1.0, 1, mods = hold), line("K1", "B", 2.0, 1, mods = hold, course = 2),
            line("K1", "C", 3.0, 1, mods = hold, course = 2)), emptyList(), -1, null, null)
        // The test takes lines in the order they were given, so lines[0] is A.
        val lines = repo.getKitchenTickets().single().items
        // Firing one line lifts only that line's hold.
        repo.fireKitchenLine(lines[0].lineId)
        assertFalse(KitchenModifiers.isHold(repo.getItemsForOrder("K1")[0].modifiers))
        // Firing course 2 lifts the hold from B and C, leaving no held line.
        repo.fireCourse("K1", 2)
        assertTrue(repo.getItemsForOrder("K1").none { KitchenModifiers.isHold(it.modifiers) })
        repo.setKitchenLineDone(lines[0].lineId, true)
        // Marking one line done counts 1 on the ticket; marking the whole ticket done sets
        // allDone.
        assertEquals(1, repo.getKitchenTickets().single().doneCount)
        repo.setTicketAllLinesDone("K1", true)
        assertTrue(repo.getKitchenTickets().single().allDone)
    }

    @Test fun historyBetweenDatesAndImportBatch() = runBlocking {
        val imp = PosRepository.ImportedOrder(order("I1", "1", 5.0, at = t0 + 10), listOf(line("I1", "X", 5.0, 1)), listOf(Payment("I1", "Cash", 5.0)))
        // The second import reuses id I1, so only one order is written and the call returns 1.
        assertEquals(1, repo.importOrdersBatch(listOf(imp, imp.copy(order = imp.order.copy(id = "I1")))))
        repo.commitOrder(order("H1", "1", 3.0, at = t0 + 20), listOf(line("H1", "Y", 3.0, 1)), listOf(Payment("H1", "Card", 3.0)), -1, null, null)
        // H0 has a payment but no lines, and it sits 5000 ms before t0, outside the window.
        repo.commitOrder(order("H0", "1", 3.0, at = t0 - 5000), emptyList(), listOf(Payment("H0", "Cash", 3.0)), -1, null, null)
        val orders = repo.getOrdersBetween(t0, t0 + 100)
        // The newer H1, at t0 + 20, comes before I1, at t0 + 10.
        assertEquals(listOf("H1", "I1"), orders.map { it.id })
        assertEquals(listOf("Card"), repo.getPaymentsForOrders(orders.map { it.id })["H1"]!!.map { it.method })
        assertEquals("X", repo.getItemsForOrders(listOf("I1"))["I1"]!!.single().itemName)
        assertEquals(listOf("H1", "I1"), repo.getTransactionHistory(t0, 10).map { it.id })
        // The latest creation time is H1's, t0 + 20.
        assertEquals(t0 + 20, repo.maxOrderCreatedAt())
    }

    @Test fun onlineOrderRecordedStatusFlipsAndStats() = runBlocking {
        val o = OnlineOrderClient.Order("W1", "", "Sam", "5550002222", "", "", null, null, "", listOf(OnlineOrderClient.Item("Rice", 2, 3.0, 6.0)),
            6.0, 0.0, 0.5, 0.08, 0.0, 0.0, 6.5, "", pickup = true, needsManualReview = false)
        // Recording the same online order twice leaves a single order W1 at the payload's total of
        // 6.5.
        repo.recordOnlineSale(o)
        repo.recordOnlineSale(o)
        assertEquals(6.5, repo.getOrder("W1")!!.total, 0.0)
        // The unpaid online order shows on the kitchen tickets.
        assertEquals("W1", repo.getKitchenTickets().single().order.id)
        // The stored payload parses back to the same order number.
        assertEquals("W1", OnlineOrderClient.parseStored(repo.getOnlineOrder("W1")!!.payload)!!.no)
        repo.bumpOnlineTries("W1")
        repo.setOnlineOrderStatus("W1", "printed")
        // Setting printed fills printedAt. Setting done, with cash collected and synced, marks the
        // order paid and takes it off the kitchen tickets.
        repo.setOnlineOrderStatus("W1", "done", cashCollected = 6.5, synced = true)
        val row = repo.recentOnlineOrders(5).single()
        assertEquals(listOf(1, 1, 1), listOf(row.tries, if (row.synced) 1 else 0, if (row.printedAt > 0) 1 else 0))
        assertTrue(repo.getOrder("W1")!!.paid)
        assertTrue(repo.getKitchenTickets().isEmpty())
        val s = repo.onlineStats()!!
        // The stats count the one order as printed, done and pickup, with 6.5 in cash.
        assertEquals(listOf(1, 1, 1, 1), listOf(s.orders, s.printed, s.done, s.pickup))
        assertEquals(6.5, s.cashCollected, 0.0)
    }
}
