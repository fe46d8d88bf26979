package com.example.restaurantpos.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.*
import com.example.restaurantpos.net.TerminalType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import android.os.Looper
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Order History on a view model built as the factory builds it; stand-ins from stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class OrderHistoryScreenTest {
    /**
     * This rule hosts the composable itself; open sets the content after the orders exist.
     */
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val repo = PosRepository(ctx)
    /**
     * JUnit makes a new instance for each test, so every test gets its own repository and view
     * model objects.
     */
    private val vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)
    private val standIns = mutableListOf<StandIn>()

    /**
     * Adds an owner, a manager and a cashier, each with its own PIN. A zero tax rate keeps a total
     * equal to its item price, for example 4.0 shows as $4.00.
     */
    @Before fun setUp() = runBlocking {
        repo.addUser("boss", "9876", Role.OWNER, "Boss")
        repo.addUser("mgr", "5555", Role.MANAGER, "Mgr")
        repo.addUser("cash", "4321", Role.CASHIER, "Cash")
        vm.saveSettings(vm.settings.value.copy(taxRate = 0.0))
    }

    @After fun stop() = standIns.forEach { it.close() }

    /** Starts a stand-in from stubs/ on a free port and waits for its start line. */
    private fun standIn(file: String, vararg args: String): Int = StandIn(file, "PORT", *args).also { standIns += it }.port

    /** Rings up one item at [price] and pays it with [method] as the signed-in user; gives the order id. */
    private fun paidOrder(price: Double, method: String = "Cash"): String {
        vm.chooseOrderType("To Go")
        // The id and name come from the price, so 8.25 becomes item "Item8.25", which the reprint
        // test looks for in the printer output.
        val item = MenuItem("m$price", "Item$price", price, "Food")
        runBlocking { repo.upsertMenuItem(item) }
        vm.addToCart(item)
        // Pays the whole bill, tip included, with a single payment in the given method.
        vm.checkout(listOf(vm.billBreakdown().let { Payment("", method, it.total, it.tip) }))
        // Tries up to 100 times, running the main looper and sleeping 50 ms each time, and stops
        // running it once a receipt appears.
        repeat(100) { if (vm.receipt.value == null) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        check(vm.receipt.value != null) { "no receipt: " + vm.checkoutError.value }
        // Clears the receipt so the next paidOrder waits for its own receipt and does not see this
        // one.
        return vm.receipt.value!!.id.also { vm.clearReceipt() }
    }

    private fun open(pin: String, vararg orders: Pair<Double, String>): List<String> {
        // Orders are taken and screen actions run as this user, so the PIN sets the role being
        // tested.
        runBlocking { vm.login(pin) }
        val ids = orders.map { (price, method) -> paidOrder(price, method) }
        compose.setContent { OrderHistoryScreen(vm) {} }
        // Returns only after every order's row is on screen; ids keep the order given.
        ids.forEach { waitFor("#$it") }
        return ids
    }

    /**
     * Reloads the history on each call; null means the order is gone.
     */
    private fun order(id: String) = runBlocking { vm.loadTransactionHistory() }.find { it.id == id }
    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }
    /**
     * The confirm button shares its label with the button that opened the dialog, so the last
     * match is taken.
     */
    private fun confirm(text: String) = compose.onAllNodesWithText(text).onLast().performClick().also { compose.waitForIdle() }
    /**
     * Runs the main looper inside each check so repository results posted to it reach the screen;
     * the text may be part of a node.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun twoPaidOrdersListedThenFilteredAndSearched() {
        val (a, b) = open("9876", 4.0 to "Cash", 6.5 to "Cash")
        // Neither order is refunded, so the Refunded filter shows the empty message.
        click("Refunded")
        compose.onNodeWithText("No paid orders in this selection.").assertExists()
        click("All")
        compose.onNodeWithText("#$a").assertExists()
        // Searching by b's id leaves only b's row.
        compose.onNode(hasSetTextAction()).performTextInput(b)
        compose.waitForIdle()
        compose.onNodeWithText("#$b").assertExists()
        compose.onNodeWithText("#$a").assertDoesNotExist()
    }

    @Test fun refundNeedsManagerPinAndRefusesWrongOne() {
        // A cashier cannot refund without another PIN, so the dialog asks for one.
        val (a) = open("4321", 5.0 to "Cash")
        click("#$a"); waitFor("Payment Breakdown")
        click("Refund")
        compose.onNodeWithText("PIN").performTextInput("1111")
        // 1111 belongs to no user; the order stays unrefunded.
        confirm("Refund"); waitFor("Invalid PIN")
        assertFalse(order(a)!!.refunded)
        // The PIN field is found by the 1111 it now holds and replaced with the manager's 5555.
        compose.onNodeWithText("1111").performTextReplacement("5555")
        confirm("Refund")
        compose.waitUntil(5_000) { order(a)!!.refunded }
    }

    @Test fun ownerVoidsOnePaidOrderAndDeletesAnother() {
        val (a, b) = open("9876", 3.0 to "Cash", 7.0 to "Cash")
        click("#$a"); waitFor("Payment Breakdown")
        click("Void"); confirm("Void")
        compose.waitUntil(5_000) { order(a)!!.voided }
        click("#$b"); waitFor("Delete Transaction")
        // The second tap is the confirm button for the delete.
        click("Delete Transaction"); click("Delete")
        compose.waitUntil(5_000) { order(b) == null }
        assertTrue(order(a)!!.voided)
    }

    @Test fun exportWritesCsvRowsOfTheOrdersAndSharesContentUri() {
        val ids = open("9876", 4.0 to "Cash", 6.5 to "Credit Card")
        compose.onNodeWithContentDescription("Export").performClick()
        click("Share File")
        val app = shadowOf(ctx as Application)
        var chooser: Intent? = null
        // Keeps the first activity start that was recorded, which is expected to be the share
        // chooser.
        compose.waitUntil(10_000) { chooser = chooser ?: app.nextStartedActivity; chooser != null }
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the file Uri
        // in EXTRA_STREAM.
        @Suppress("DEPRECATION") val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to "com.example.restaurantpos.fileprovider", uri.scheme to uri.authority)
        // The Uri's last segment names the file under cache/exports; the first line is the header
        // and is dropped.
        val rows = File(ctx.cacheDir, "exports/" + uri.lastPathSegment).readLines().drop(1)
        // Rows list the newest order first, so they come in reverse of creation.
        assertEquals(ids.reversed(), rows.map { it.substringBefore(',').trim('"') })
        // The payment column holds the method and the amount with two decimals, for example "Cash
        // 4.00".
        assertTrue(rows[0].contains("\"Credit Card 6.50\"") && rows[1].contains("\"Cash 4.00\""))
    }

    @Test fun reprintReachesPrinterStandIn() {
        val out = File.createTempFile("printer", ".bin")
        val port = standIn("PrinterStub.java", out.path)
        vm.saveSettings(vm.settings.value.copy(selectedPrinter = "network|127.0.0.1|$port"))
        val (a) = open("9876", 8.25 to "Cash")
        click("#$a"); waitFor("Payment Breakdown")
        click("Reprint Receipt")
        compose.waitUntil(10_000) { out.readText(Charsets.UTF_8).contains("Item8.25") }
    }

    private fun cardOrders(type: TerminalType): List<String> {
        val port = if (type == TerminalType.SIMULATOR) 1 else standIn("TerminalStandIn.java")
        vm.saveSettings(vm.settings.value.copy(paymentTerminalEnabled = true, paymentTerminalType = type.id,
            paymentTerminalIp = "127.0.0.1", paymentTerminalPort = port))
        // The payment method strings carry the card, auth and reference details the terminal
        // actions use.
        return open("9876", 9.0 to "Visa *4242 Auth: A1 Ref: R77", 13.13 to "Visa *4242 Auth: A2 Ref: R78")
    }

    @Test fun tippedCardSalePaymentLineAddsUpToTheTotal() {
        vm.setTipPct(0.1)
        val (a) = open("9876", 10.0 to "Credit Card")
        click("#$a"); waitFor("Payment Breakdown")
        // $10 + 10% tip: the card line shows the $11.00 it carries, tip included, as the Total does.
        assertTrue(compose.onAllNodesWithText("$12.00").fetchSemanticsNodes().isEmpty())
        // At least two nodes, the card line and the Total, show $11.00.
        assertTrue(compose.onAllNodesWithText("$11.00").fetchSemanticsNodes().size >= 2)
    }

    @Test fun cardRefundAndVoidFromHistoryReachTerminalStandIn() {
        val (a, b) = cardOrders(TerminalType.PAX_POSLINK)
        click("#$a"); waitFor("Payment Breakdown")
        click("Refund"); confirm("Refund")
        // The refund dialog closes after the refund returns; a Void tapped before that would be closed with it.
        compose.waitUntil(10_000) { order(a)!!.refunded && compose.onAllNodesWithText("Refund #$a", substring = true).fetchSemanticsNodes().isEmpty() }
        // The stand-in declines 13.13: the order stays paid and its answer is shown.
        click("#$b"); waitFor("Payment Breakdown")
        click("Void"); confirm("Void")
        // The terminal's answer text is shown on screen.
        waitFor("DECLINED")
        assertFalse(order(b)!!.voided)
    }

    @Test fun simulatorTerminalVoidsInApp() {
        val (a) = cardOrders(TerminalType.SIMULATOR)
        click("#$a"); waitFor("Payment Breakdown")
        click("Void"); confirm("Void")
        // In simulator mode the void waits for a manual outcome, and this button approves it.
        click("Simulate Approved")
        compose.waitUntil(10_000) { order(a)!!.voided }
    }
}
