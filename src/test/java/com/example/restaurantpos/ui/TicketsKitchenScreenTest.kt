/*
 * Renders the Tickets and Kitchen screens on a view model made by PosViewModelFactory over a real
 * repository, and checks what taps and long-presses do to the stored tickets. Each test first
 * creates the owner, then saves tickets through the same view-model calls the Sale screen uses.
 * saveTicket waits until the repository holds one more open ticket and the cart is empty. Screens
 * that must follow changes reload their ticket and table lists from the repository whenever
 * ticketsVersion changes. settle polls the main looper against repository state until the expected
 * change appears.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.RestaurantTable
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.net.OnlineOrderClient
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Tickets and Kitchen screens on a view model built as the factory builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TicketsKitchenScreenTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val repo = PosRepository(ctx)
    /**
     * Built through the factory, as the app builds it, rather than constructed directly.
     */
    private val vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)

    private fun settle(done: () -> Boolean) {
        // Up to 200 rounds 20 ms apart, about 4 seconds, each draining the main looper before
        // checking.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("not settled")
    }

    private fun open() = runBlocking { repo.getOpenTickets() }

    /** Saves a ticket at [table] as the Sale screen does; [hold] holds its last line. */
    private fun saveTicket(table: String, vararg names: String, hold: Boolean = false) {
        val before = open().size
        vm.startOrder("Dine In")
        vm.setTable(table)
        names.forEach { vm.addToCart(MenuItem("m-$it", it, 5.0, "Food")) }
        // Holds only the last added line, so with Salad then Steak only Steak is held.
        if (hold) vm.toggleLineHold(vm.cart.value.last())
        vm.openTicket()
        // Done once the repository has one more open ticket and the cart is cleared.
        settle { open().size == before + 1 && vm.cart.value.isEmpty() }
    }

    /**
     * The owner PIN 9876 is also the manager PIN that the void step enters later.
     */
    private fun owner() = runBlocking { assertTrue(vm.setupFirstOwner("9876")) }

    @Test
    fun ticketsListRecallMergeAndVoidWithManagerPin() {
        owner()
        saveTicket("T1", "Burger")
        saveTicket("T2", "Soup")
        saveTicket("T3", "Tea")
        runBlocking {
            // A cashier signs in, so voiding needs a manager PIN.
            repo.addUser("cash", "2468", Role.CASHIER, "Cash")
            vm.logout(); assertTrue(vm.login("2468"))
        }
        var recalled: Order? = null
        compose.setContent {
            val version by vm.ticketsVersion.collectAsState()
            // Keyed on ticketsVersion, so each change re-reads open tickets and tables from the
            // repository.
            val tickets by produceState(emptyList<Order>(), version) { value = repo.getOpenTickets() }
            val tables by produceState(emptyList<RestaurantTable>(), version) { value = repo.getTables() }
            TicketsScreen(tickets, vm, tables, onRecall = { recalled = it }, onBack = {})
        }
        compose.waitUntil(5000) { compose.onAllNodesWithText("1× Burger", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Recall")[0].performClick()
        assertTrue(recalled != null)

        // Merge: long-press two tickets, the first keeps the items.
        compose.onNodeWithText("T1 · #", substring = true).performTouchInput { longClick() }
        // The long-press on T1 starts the selection and the tap adds T2; T1 keeps the merged
        // items.
        compose.onNodeWithText("T2 · #", substring = true).performClick()
        compose.onNodeWithText("Merge").performClick()
        // Three open tickets become two.
        settle { open().size == 2 }
        val t1 = open().single { it.table == "T1" }
        assertEquals(listOf("Burger", "Soup"), runBlocking { repo.getItemsForOrder(t1.id) }.map { it.itemName }.sorted())

        // Void T3: a cashier needs a manager PIN; a wrong one is refused.
        compose.onNode(hasSetTextAction()).performTextInput("T3")
        // The text field filled above filters the list to T3 before the void button is pressed.
        compose.onNodeWithTag("ticket_void_button").performClick()
        // The last editable node is the PIN field in the void dialog.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("1111")
        compose.onAllNodesWithText("Void").onLast().performClick()
        // A wrong PIN gives no state change to wait for, so the test pauses briefly, then checks
        // that two tickets are still open.
        compose.waitForIdle(); Thread.sleep(300); compose.waitForIdle()
        assertEquals(2, open().size)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("9876")
        compose.onAllNodesWithText("Void").onLast().performClick()
        // The owner's PIN is accepted and T3 is voided, leaving only T1.
        settle { open().size == 1 }
        assertEquals("T1", open().single().table)
    }

    @Test
    fun dineInTicketRowShowsItsTable() {
        owner()
        saveTicket("T7", "Tea")
        // The list is read once and passed in, because this check needs no reload.
        compose.setContent { TicketsScreen(open(), vm, emptyList(), onRecall = {}, onBack = {}) }
        compose.onNodeWithText("T7 · Dine In").assertExists()
    }

    @Test
    fun kitchenLineDoneFireAndReady() {
        owner()
        saveTicket("T5", "Salad", "Steak", hold = true)
        compose.setContent { KitchenScreen(vm) {} }
        compose.waitUntil(5000) { compose.onAllNodesWithText("1× Steak").fetchSemanticsNodes().isNotEmpty() }
        // The all-day chips count the pending portions.
        compose.onAllNodesWithText("1× Salad").assertCountEquals(2)
        fun items() = runBlocking { repo.getKitchenTickets() }.single().items

        // The last match is the ticket line, and tapping it marks that line done.
        compose.onAllNodesWithText("1× Salad").onLast().performClick()
        settle { items().single { it.itemName == "Salad" }.kitchenDone }
        compose.onNodeWithText("🔥 Fire (All)").performClick()
        // Fire (All) removes the [HOLD] modifier from the held Steak.
        settle { items().none { "[HOLD]" in it.modifiers } }
        compose.waitUntil(5000) { compose.onAllNodesWithText("Bump (All)").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Bump (All)").performClick()
        settle { items().all { it.kitchenDone } }
        compose.waitUntil(5000) { compose.onAllNodesWithText("Ticket complete — print").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    fun transferReservePrintAndChargeOnlineOrderInCash() {
        owner()
        val printer = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val jobs = LinkedBlockingQueue<String>()
        // Port 0 picks a free loopback port; the thread accepts one connection and queues all it
        // receives as the print job.
        thread(isDaemon = true) { printer.use { s -> s.accept().use { jobs += String(it.getInputStream().readBytes()) } } }
        // The printer setting joins type, host and port with |.
        vm.saveSettings(vm.settings.value.copy(selectedPrinter = "network|127.0.0.1|${printer.localPort}"))
        runBlocking {
            repo.addTable("T1", 4, "Main"); repo.addTable("T2", 4, "Main")
            // W-77 is an online pickup order paid in cash, and it shows in the list with Charge
            // Now.
            repo.recordOnlineSale(OnlineOrderClient.Order("W-77", "", "Olga", "5550001111", "1 Main St", "", null, null, "",
                listOf(OnlineOrderClient.Item("Noodles", 1, 9.0, 9.0)), 9.0, tax = 0.0, taxRate = 0.0, tip = 0.0,
                deliveryFee = 0.0, total = 9.0, payType = "Cash", pickup = true, needsManualReview = false))
        }
        saveTicket("T1", "Burger")
        compose.setContent {
            val version by vm.ticketsVersion.collectAsState()
            val tickets by produceState(emptyList<Order>(), version) { value = repo.getOpenTickets() }
            val tables by produceState(emptyList<RestaurantTable>(), version) { value = repo.getTables() }
            TicketsScreen(tickets, vm, tables, onRecall = {}, onBack = {})
        }
        compose.waitUntil(5000) { compose.onAllNodesWithText("Charge Now").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("ticket_transfer_button").performClick()
        compose.onNodeWithText("T2 (Main)").performClick()
        // savedBy leaves out the online order, so only the Burger ticket has to sit at T2 now.
        settle { open().single { it.savedBy != "online" }.table == "T2" }
        compose.onNodeWithText("Reserve").performClick()
        settle { runBlocking { repo.getTables() }.single { it.name == "T2" }.status == "reserved" }

        compose.onNodeWithText("Print").performClick()
        // Waits up to 10 seconds for the job; poll returns null on timeout and the !! then fails
        // the test.
        assertTrue("Burger" in jobs.poll(10, TimeUnit.SECONDS)!!)

        compose.onNodeWithText("Charge Now").performClick()
        compose.onNodeWithText("Save").performClick()
        // Charging in cash and saving marks the online order paid.
        settle { runBlocking { repo.getOrder("W-77") }!!.paid }
    }
}
