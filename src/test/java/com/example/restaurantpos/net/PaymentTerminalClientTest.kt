/*
 * Exercises PaymentTerminalClient and the payment and refund dialogs against the TerminalStandIn
 * program. The companion starts that program once per class as a child JVM on a free loopback port
 * and kills it after all tests. The ping and unreachable tests call the client directly. charge
 * and reverse instead render TerminalPaymentDialog or TerminalRefundDialog, with settings pointing
 * at that port, and block until onApproved delivers a TerminalTransactionResponse. Sockets that
 * refuse or never answer act as dead terminals. The SIMULATOR type approves inside the app after a
 * button tap rather than over the network.
 */
package com.example.restaurantpos.net

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.restaurantpos.data.CustomerDisplayHub
import com.example.restaurantpos.data.CustomerDisplayMode
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.ui.TerminalPaymentDialog
import com.example.restaurantpos.ui.TerminalRefundDialog
import com.example.restaurantpos.ui.testPaymentTerminal
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs the client against stubs/TerminalStandIn.java on 127.0.0.1 (it declines 13.13). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentTerminalClientTest {
    @get:Rule val compose = createComposeRule()

    companion object {
        private lateinit var standIn: Process
        private var port = 0

        @BeforeClass @JvmStatic fun startStandIn() {
            // Binding port 0 lets the OS pick a free port; the socket is closed at once and only
            // the number is handed to the child, which then listens there itself.
            port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            standIn = ProcessBuilder(java, "stubs/TerminalStandIn.java", "$port").redirectErrorStream(true).start()
            // Blocks until the child prints its first line, so no test connects before it is
            // listening; nothing after that line is read.
            standIn.inputStream.bufferedReader().readLine() // its start line
        }

        @AfterClass @JvmStatic fun stopStandIn() { standIn.destroy() }
    }

    private val pax = TerminalType.PAX_POSLINK

    @Test fun pingReportsStandInReachableAndClosedPortNot() = runBlocking {
        // testPaymentTerminal reports through these states: result receives the reachable flag
        // with a message, and testing is set back to false when the check finishes.
        val result = mutableStateOf<Pair<Boolean, String>?>(null)
        val testing = mutableStateOf(true)
        testPaymentTerminal(mutableStateOf("PAX_POSLINK"), mutableStateOf("$port"), mutableStateOf("127.0.0.1"), result, testing)
        assertTrue(result.value!!.first)
        assertFalse(testing.value)
        // A port reserved and released right away has no listener, so the connection is refused
        // and ping returns false.
        val closed = ServerSocket(0).use { it.localPort }
        assertFalse(PaymentTerminalClient.ping("127.0.0.1", closed, pax).first)
        // SIMULATOR reports reachable with an empty host and port 0, so it needs no network at
        // all.
        assertTrue(PaymentTerminalClient.ping("", 0, TerminalType.SIMULATOR).first)
    }

    @Test fun unreachableTerminalDeclinesSilentOneIsIndeterminate() = runBlocking {
        val closed = ServerSocket(0).use { it.localPort }
        // A refused connection counts as a plain decline: neither approved nor indeterminate.
        val refused = PaymentTerminalClient.processSale("127.0.0.1", closed, pax, TerminalTransactionRequest("9", 5.0), 1, "", "")
        assertFalse(refused.approved || refused.indeterminate)
        // This socket is bound but the test never accepts or answers on it, so the connect
        // completes and no reply ever comes; the client must then report indeterminate rather than
        // declined, because the sale's outcome is unknown.
        ServerSocket(0).use { silent ->
            val r = PaymentTerminalClient.processSale("127.0.0.1", silent.localPort, pax, TerminalTransactionRequest("9", 5.0), 1, "", "")
            assertFalse(r.approved)
            assertTrue(r.indeterminate)
        }
    }

    private fun settings(type: TerminalType) =
        PosSettings(paymentTerminalType = type.id, paymentTerminalIp = "127.0.0.1", paymentTerminalPort = port)

    /**
     * Renders the refund or void dialog for 3.25 with reference R77, optionally taps a button,
     * then waits up to 10 s for onApproved; waitUntil throws on timeout, so the !! runs only once
     * a response has arrived.
     */
    private fun reverse(type: TerminalType, isVoid: Boolean, click: String? = null): TerminalTransactionResponse {
        var approved: TerminalTransactionResponse? = null
        compose.setContent {
            TerminalRefundDialog(3.25, "42", "A1", "R77", isVoid, settings(type), onApproved = { approved = it }, onDismiss = {})
        }
        // Only the SIMULATOR cases pass a label; the PAX dialogs reach the TerminalStandIn process
        // without any tap.
        click?.let { compose.onNodeWithText(it).performClick() }
        compose.waitUntil(10_000) { approved != null }
        return approved!!
    }

    private fun charge(type: TerminalType, amount: Double, click: String? = null): TerminalTransactionResponse {
        var approved: TerminalTransactionResponse? = null
        compose.setContent {
            TerminalPaymentDialog(amount, "7", settings = settings(type), onApproved = { approved = it }, onDismiss = {})
        }
        click?.let { compose.onNodeWithText(it).performClick() }
        compose.waitUntil(10_000) { approved != null }
        return approved!!
    }

    @Test fun saleApprovedGivesPaymentTextWithLast4AndRef() {
        val r = charge(pax, 12.5)
        assertEquals(12.5, r.totalAmount, 0.001)
        // The payment text placed in displayDescription must parse back to the card's last four
        // digits and to the same refNum the response carries.
        val info = parseTerminalPaymentInfo(r.displayDescription)!!
        assertEquals("4242", info.last4)
        assertEquals(r.refNum, info.refNum)
        assertTrue(info.refNum.isNotBlank())
    }

    @Test fun declinedSaleShowsMessageAndLeavesDisplayOrdering() {
        val shown = mutableStateOf(true)
        var approved = false
        compose.setContent {
            // The dialog is composed only while shown is true, so setting it to false later
            // removes it from the composition.
            if (shown.value) TerminalPaymentDialog(13.13, "8", settings = settings(pax), onApproved = { approved = true }, onDismiss = {})
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("DECLINED: insufficient funds").fetchSemanticsNodes().isNotEmpty() }
        // While the declined dialog is still open, the customer display stays in PAYING.
        assertEquals(CustomerDisplayMode.PAYING, CustomerDisplayHub.current().mode)
        shown.value = false
        compose.waitForIdle()
        assertFalse(approved)
        // Removing the dialog after a decline, without any approval, puts the customer display
        // back to ORDERING.
        assertEquals(CustomerDisplayMode.ORDERING, CustomerDisplayHub.current().mode)
    }

    @Test fun refundFromDialogReachesStandIn() {
        val r = reverse(pax, isVoid = false)
        // The refNum given to the dialog comes back in the response, and a non-blank rawJson shows
        // a real exchange with the TerminalStandIn process.
        assertEquals("R77", r.refNum)
        assertEquals(3.25, r.totalAmount, 0.001)
        assertTrue(r.rawJson.isNotBlank())
    }

    @Test fun voidFromDialogReachesStandIn() {
        val r = reverse(pax, isVoid = true)
        assertEquals("R77", r.refNum)
        assertTrue(r.rawJson.isNotBlank())
    }

    @Test fun simulatorSaleApprovesInApp() {
        val r = charge(TerminalType.SIMULATOR, 9.0, click = "Simulate Tap (No Tip)")
        assertEquals("4242", parseTerminalPaymentInfo(r.displayDescription)!!.last4)
        // An in-app simulator approval has no terminal exchange, so rawJson is empty.
        assertEquals("", r.rawJson)
    }

    @Test fun simulatorVoidApprovesInApp() {
        val r = reverse(TerminalType.SIMULATOR, isVoid = true, click = "Simulate Approved")
        assertEquals("R77", r.refNum)
        assertEquals("", r.rawJson)
    }
}
