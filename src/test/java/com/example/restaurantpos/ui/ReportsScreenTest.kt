/*
 * Drives ReportsScreen in a landscape test activity against a real repository and the view model
 * the factory builds. Sales are committed straight into the repository by sale. The screen is then
 * opened, or its period switched, so it loads them. The helpers wait for text to appear and click
 * the last node matching it. Export tests click Export CSV and then answer the document picker
 * with saveTo, which returns what was written. The print test reads its job from a loopback
 * socket.
 */
package com.example.restaurantpos.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Reports screen on a view model built as the factory builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp-land")
class ReportsScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val repo = PosRepository(ctx)
    /**
     * Built through the factory, so the view model is wired as it is in the app.
     */
    private val vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)
    /**
     * Sales are stamped one second before this, which places them in today's period.
     */
    private val now = System.currentTimeMillis()

    private fun settle(done: () -> Boolean) = compose.settleUntil(300, done)

    /**
     * Matches substrings over every node, so a figure is found even inside longer text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = settle { shown(text) }
    /**
     * Waits for the text, then clicks the last of its exact matches.
     */
    private fun click(text: String) { see(text); compose.onAllNodesWithText(text).onLast().performClick() }

    private fun sale(id: String, total: Double, item: MenuItem, tip: Double = 0.0, method: String = "Cash") = runBlocking {
        repo.upsertMenuItem(item)
        // The quantity is the total divided by the price, truncated. For example, 12.0 at 6.0
        // gives 2 units and 18.0 at 3.0 gives 6.
        repo.commitOrder(Order(id, "T1", total, now - 1000, paymentMethod = method, savedBy = "ann"),
            listOf(OrderItem(id, item.name, item.price, (total / item.price).toInt(), menuItemId = item.id)),
            listOf(Payment(id, method, total, tip = tip, createdAt = now - 1000)), -1, null, null)
    }

    private fun open() {
        compose.setContent { ReportsScreen(vm) {} }
        // Idling the main looper runs the work the screen posted on its first composition.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the save picker the screen opened with a document, and returns the text written to it. */
    private fun saveTo(name: String): String {
        val uri = Uri.parse("content://docs/$name")
        // The stream is registered first, so the screen's write to this uri lands in the buffer.
        val out = ByteArrayOutputStream().also { shadowOf(ctx.contentResolver).registerOutputStream(uri, it) }
        val shadow = shadowOf(compose.activity)
        // Waits until the export click has started an activity for result, so saveTo must follow
        // that click.
        settle { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        // Answers RESULT_OK with the uri, the reply a document picker gives.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Returns only once bytes have been written.
        settle { out.size() > 0 }
        return out.toString("UTF-8")
    }

    @Test
    fun emptyDayShowsZerosThenTodaysTotalsAndCategories() {
        open()
        see("No revenue data for this period.")
        // With no sales, at least two figures read $0.00.
        assertTrue(compose.onAllNodesWithText("\$0.00").fetchSemanticsNodes().size >= 2)
        sale("R1", 12.0, MenuItem("n1", "Pho", 6.0, "Noodles"))
        sale("R2", 18.0, MenuItem("d1", "Tea", 3.0, "Drinks"))
        click("This Week"); click("Today") // a period change reloads the figures
        see("\$30.00")
        see("Drinks (6)"); see("Noodles (2)"); see("6 x Tea")
        // 30.00 over two tickets gives the 15.00 average.
        compose.onNodeWithText("\$15.00").assertExists() // average ticket
    }

    @Test
    fun endOfDayExportsCsvAndPrints() {
        val printer = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        var printed = ""
        // Reads one connection. printed is written on this thread and polled by settle.
        thread(isDaemon = true) { printer.accept().use { printed = String(it.getInputStream().readBytes()) } }
        vm.saveSettings(vm.settings.value.copy(selectedPrinter = "network|127.0.0.1|${printer.localPort}"))
        sale("E1", 24.0, MenuItem("n1", "Pho", 6.0, "Noodles"))
        open()
        click("End of Day")
        see("End of Day Report")
        see("\$24.00")
        click("Print")
        settle { "End of Day Report" in printed }
        assertTrue("\$24.00" in printed)
        printer.close()
        click("Export CSV")
        val csv = saveTo("eod.csv")
        // 24.0 at 6.0 is 4 units. The row starts with the order id and ends with the total.
        assertTrue(csv.lines().any { it.startsWith("E1,") && "4 x Pho" in it && it.endsWith("24.00") })
    }

    @Test
    fun voidCompCsvListsVoidedTicket() {
        sale("V1", 10.0, MenuItem("n1", "Pho", 5.0, "Noodles"))
        // Voided after commit with a reason, which both the screen and the CSV are expected to
        // show.
        runBlocking { repo.voidOrderWithStock("V1", "bob", true, "Wrong table") }
        open()
        click("Voids & Comps")
        see("Void & Comp Analysis")
        see("Wrong table")
        click("Export CSV")
        val csv = saveTo("void.csv")
        // The row is expected to hold the VOID type, the order id and the table, then the 10.00
        // amount, the reason and the user who voided it.
        assertTrue(csv.lines().any { ",VOID,V1,T1," in it && "10.00,Wrong table,bob" in it })
    }

    @Test
    fun tipPoolSplitsTipsBetweenTwoClockedInStaff() {
        runBlocking {
            repo.addUser("ann", "1111", Role.WAITER, "Ann")
            repo.addUser("bob", "2222", Role.WAITER, "Bob")
            // Both waiters clock in one hour (3,600,000 ms) before now, so their hours are equal.
            repo.clockIn("ann", "Ann", null, now - 3_600_000)
            repo.clockIn("bob", "Bob", null, now - 3_600_000)
        }
        sale("P1", 30.0, MenuItem("n1", "Pho", 6.0, "Noodles"), tip = 20.0, method = "Credit Card")
        open()
        click("Tip Pooling")
        see("Ann"); see("Bob")
        // The 20.00 card tip is expected to split as $10.00 each, so exactly two nodes show that
        // figure.
        settle { compose.onAllNodesWithText("\$10.00").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun shiftOpenedPaidInPaidOutAndClosedWithReport() {
        open()
        click("Cash Drawer")
        see("No active shift")
        fun amount(button: String, value: String) {
            click(button)
            // Each amount dialog is ready once two text fields exist, and the amount goes into the
            // first.
            settle { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(value)
            click("OK")
        }
        amount("Open Shift", "100")
        see("Active Shift")
        amount("Paid In", "20")
        amount("Paid Out", "5.50")
        amount("End Shift & Blind Close", "110")
        see("Expected Cash")
        // Opening with 100, plus 20 paid in, minus 5.50 paid out, expects 114.50. Counting 110
        // leaves -4.50.
        see("\$114.50"); see("-\$4.50")
        // Paid in and paid out are stored as drawer transactions of the closed shift, both as
        // positive amounts.
        assertEquals(listOf(20.0, 5.5), runBlocking { repo.getClosedShifts(5).single().let { s -> repo.getDrawerTransactions(s.id).map { it.amount } } })
        click("Close") // the report; the past shift stays listed
        // The closed shift, 4.50 short, is expected to stay listed as SHORT.
        see("SHORT")
    }
}
