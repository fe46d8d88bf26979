/*
 * Drives SaleScreen through taps and typed text on a fresh repository holding an owner, a two-item
 * category, a percent coupon and one table, with that owner logged in. Each test rings up items,
 * then pays, splits or edits them. It checks the cart, receipt and payments on the view model, or
 * the records written to the repository. Card-terminal tests point settings at a local port or at
 * the simulator terminal type. Printing goes to a loopback socket read on its own thread.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.example.restaurantpos.net.TerminalType
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class SaleScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var vm: PosViewModel

    @Before fun setUp() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val repo = PosRepository(ctx)
        SettingsStore.sharedSettings.value = null // the settings an earlier test saved (a terminal) stay shared otherwise
        vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)
        runBlocking {
            repo.addUser("boss", "9876", Role.OWNER, "Boss")
            repo.addCategory("Zdrinks")
            repo.upsertMenuItem(MenuItem("m1", "Zcola", 2.50, "Zdrinks"))
            repo.upsertMenuItem(MenuItem("m2", "Ztea", 3.00, "Zdrinks"))
            repo.upsertCoupon(Coupon("SAVE10", "percent", 10.0))
            repo.addTable("T1", 4, "Main")
            // Logs in with the owner's PIN, which the supervisor test later uses for approval.
            vm.login("9876")
        }
        // Composed after seeding, so the screen starts with the menu and table already present.
        compose.setContent { SaleScreen(vm) {} }
    }

    /**
     * onNodeWithText needs exactly one match, so the label must be unique on screen. waitForIdle
     * lets the click's effects settle before the next step.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    /**
     * Polls for up to 5 seconds for a substring match among all nodes.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun ringUpEditCouponPayCashShowsReceipt() {
        click("To Go"); click("Continue to ordering")
        // With an empty cart the pay button reads $0.00 and is expected to show the empty-cart
        // message.
        click("Pay $0.00")
        compose.onNodeWithText("No items yet").assertExists()
        waitFor("Zdrinks"); click("Zdrinks"); click("Zcola"); waitFor("1× Zcola"); click("Ztea"); waitFor("1× Ztea")
        // Tapping a cart line opens its editor, where the note is typed.
        click("1× Zcola")
        compose.onNodeWithText("Note").performTextInput("no ice")
        click("Save")
        compose.onNodeWithText("no ice").assertExists()
        click("Apply Coupon")
        compose.onNodeWithText("Coupon code").performTextInput("BOGUS")
        click("Apply"); waitFor("not found")
        // The coupon field is found by the text typed into it, so the bad code is replaced in
        // place.
        compose.onNodeWithText("BOGUS").performTextReplacement("SAVE10")
        click("Apply"); waitFor("(SAVE10)")
        compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
        // 20 received against the discounted total leaves change due, and paying clears the cart.
        compose.onNodeWithText("Received").performTextInput("20")
        click("Pay"); waitFor("Receipt #")
        compose.onNodeWithText("Change Due").assertExists()
        assertEquals(0, vm.cart.value.size)
        click("Done")
        compose.onNodeWithText("To Go").assertExists()
    }

    @Test fun dineInNeedsTableThenSavesOpenTicket() {
        click("Dine In")
        // One tap on "+" is expected to make two guests, the count that is checked on the saved
        // ticket.
        click("+")
        click("Continue to ordering")
        // Continuing a dine-in order without a table is expected to show this error instead of
        // moving on.
        compose.onNodeWithText("Select a table before saving this dine-in order.").assertExists()
        click("Select Table"); waitFor("Main"); click("Main"); waitFor("T1"); click("T1")
        click("Continue to ordering")
        waitFor("Zdrinks"); click("Zdrinks"); click("Ztea"); waitFor("1× Ztea")
        click("Save as Ticket")
        // Saving completes off the test thread, so the test polls the repository.
        compose.waitUntil(5_000) { runBlocking { vm.getRepo().getOpenTickets() }.isNotEmpty() }
        val t = runBlocking { vm.getRepo().getOpenTickets() }.single()
        assertEquals("T1" to 2, t.table to t.guests)
    }

    private fun ringUp(vararg names: String) {
        click("To Go"); click("Continue to ordering"); waitFor("Zdrinks"); click("Zdrinks")
        names.forEach { click(it); waitFor("1× $it") }
    }

    @Test fun splitByItemsThenSplitPaymentEqually() {
        ringUp("Zcola", "Ztea")
        click("Split")
        // Tapping the second "#1" node and then the last "Split" node is expected to leave Zcola
        // and Ztea on separate checks.
        compose.onAllNodesWithText("#1")[1].performClick()
        compose.onAllNodesWithText("Split").onLast().performClick()
        compose.waitUntil(5_000) { runBlocking { vm.getRepo().getOpenTickets() }.size == 2 }
        val checks = runBlocking { vm.getRepo().getOpenTickets().associate { it.splitGroup to vm.getRepo().getItemsForOrder(it.id).map { i -> i.itemName } } }
        assertEquals(mapOf("Check 1" to listOf("Zcola"), "Check 2" to listOf("Ztea")), checks)
        // Idles the main looper on each poll so posted work runs. It stops once the cart empties
        // or an error appears, and the next line requires that there was no error.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.cart.value.isEmpty() || vm.checkoutError.value != null }
        assertEquals(null, vm.checkoutError.value)
        ringUp("Ztea")
        compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
        click("Split Equally"); click("Credit Card"); click("Pay"); waitFor("Receipt #")
        val paid = vm.receipt.value!!.payments
        assertEquals(2, paid.size)
        // The equal shares must add up to the receipt total within a tenth of a cent.
        assertEquals(vm.receipt.value!!.total, paid.sumOf { it.amount }, 0.001)
    }

    @Test fun tipOnTheSaleReachesTheCardPayment() {
        ringUp("Zcola", "Ztea")
        click("Order Discount")
        // Tip % is set in the order discount dialog.
        compose.onNodeWithText("Tip %").performTextReplacement("10")
        click("Apply")
        compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
        click("Credit Card"); click("Pay"); waitFor("Receipt #")
        // 10% of the $5.50 subtotal, counted as Card Tips by Tip Pooling.
        assertEquals(0.55, runBlocking { vm.getRepo().calculateTipPool(0, Long.MAX_VALUE, 0.0, TipPoolRule.HOURS) }.cardTips, 0.001)
    }

    @Test fun splitEquallyChargesEachCardShareOnTheTerminal() {
        val sales = LinkedBlockingQueue<String>()
        val voids = LinkedBlockingQueue<String>()
        // The callback records the amount of each "sale " line, and the amount, auth code and
        // reference of each "void " line, joined by spaces.
        StandIn("TerminalStandIn.java", "PORT", "2.50") {
            if (it.startsWith("sale ")) sales += Regex("amount=([0-9.]+)").find(it)!!.groupValues[1]
            if (it.startsWith("void ")) voids += listOf("amount", "authCode", "refNum").joinToString(" ") { k -> Regex("$k=([^,}]*)").find(it)!!.groupValues[1] }
        }.use { standIn ->
            vm.saveSettings(vm.settings.value.copy(taxRate = 0.0, paymentTerminalEnabled = true,
                paymentTerminalType = TerminalType.PAX_POSLINK.id, paymentTerminalIp = "127.0.0.1", paymentTerminalPort = standIn.port))
            runBlocking { vm.getRepo().upsertMenuItem(MenuItem("m3", "Zbun", 2.51, "Zdrinks")) }
            fun payEqually() {
                compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
                click("Split Equally"); click("Credit Card"); click("Pay")
            }
            // $5.01 in shares of 2.51 and 2.50: the stand-in approves the first and declines the second.
            ringUp("Zcola", "Zbun")
            payEqually(); waitFor("DECLINED")
            assertEquals(listOf("2.51", "2.5"), listOf(sales.poll(10, TimeUnit.SECONDS), sales.poll(10, TimeUnit.SECONDS)))
            // After the decline, both items stay in the cart.
            assertEquals(2, vm.cart.value.size)
            // Cancelling the terminal prompt and then the payment dialog is expected to void the
            // share that was approved.
            click("Cancel / Fallback to Manual"); click("Cancel")
            // The approved 2.51 share is voided with its auth code and reference.
            assertEquals("2.51 A1002 R1001", voids.poll(10, TimeUnit.SECONDS))
            // Adding Ztea at 3.00 makes 8.01, split into 4.01 and 4.00. The terminal reports the
            // second share as "4.0".
            click("Ztea"); waitFor("1× Ztea")
            payEqually(); waitFor("Receipt #")
            assertEquals(listOf("4.01", "4.0"), listOf(sales.poll(10, TimeUnit.SECONDS), sales.poll(10, TimeUnit.SECONDS)))
            // Both approved shares become receipt payments, with the odd cent on the first.
            assertEquals(listOf(4.01, 4.0), vm.receipt.value!!.payments.map { it.amount })
        }
    }

    @Test fun requiredSingleChoiceGroupIsNeitherSkippedNorDoubled() {
        runBlocking {
            vm.getRepo().upsertModifierGroup(ModifierGroup("g1", "Size", 1, 1, true))
            vm.getRepo().upsertModifierOption(ModifierOption("o1", "g1", "Small"))
            vm.getRepo().upsertModifierOption(ModifierOption("o2", "g1", "Large"))
            vm.getRepo().setItemModifierGroups("m1", listOf("g1"))
        }
        click("To Go"); click("Continue to ordering"); waitFor("Zdrinks"); click("Zdrinks")
        // Adding Zcola opens the choice dialog, which blocks adding until an option is picked.
        click("Zcola"); waitFor("Choose at least 1")
        compose.onNodeWithText("Add to Order").assertIsNotEnabled()
        click("Small"); click("Large"); waitFor("Choose at most 1")
        compose.onNodeWithText("Add to Order").assertIsNotEnabled()
        // Tapping Large again unpicks it, leaving only Small to be added.
        click("Large"); click("Add to Order"); waitFor("1× Zcola")
        assertEquals(listOf("Small"), vm.cart.value.single().modifiers.map { it.name })
    }

    @Test fun pickedCustomerRedeemsPoints() {
        vm.saveSettings(vm.settings.value.copy(loyaltyEnabled = true))
        runBlocking { vm.getRepo().saveCustomer(Customer("5551234567", "Ann", points = 150)) }
        ringUp("Zcola", "Ztea")
        click("Add customer"); waitFor("Ann · 5551234567"); click("Ann · 5551234567")
        // The second tap on the picked customer opens a dialog whose only toggleable node is
        // switched on before saving.
        click("Ann · 5551234567")
        compose.onNode(isToggleable()).performClick()
        click("Save")
        compose.waitUntil(5_000) { vm.billBreakdown().loyaltyDiscount == 5.0 }
        // The $5 reward is taken once, on the cart and on the customer display.
        compose.onNodeWithText(formatUsd(-5.0)).assertExists()
        // Summing both cent fields passes whichever field holds the reward, but would read 1000 if
        // the reward were counted in both.
        CustomerDisplayHub.current().run { assertEquals(500L, discountCents + loyaltyDiscountCents) }
        compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
        // 5.50 less the 5.00 reward leaves 0.50, so 20 received covers it.
        compose.onNodeWithText("Received").performTextInput("20")
        click("Pay"); waitFor("Receipt #")
        // 150 held − 100 redeemed; points are earned on the $0.50 left after the reward.
        assertEquals(50, runBlocking { vm.getRepo().getCustomer("5551234567") }!!.points)
    }

    @Test fun discountAboveTheRoleLimitNeedsSupervisorPin() {
        // Switches to a cashier, whose role limit the 50% discount is expected to exceed.
        runBlocking { vm.getRepo().addUser("cash", "2468", Role.CASHIER, "Cash"); vm.logout(); vm.login("2468") }
        ringUp("Zcola")
        click("1× Zcola")
        compose.onNodeWithText("Discount %").performTextInput("50")
        click("Save")
        // A PIN that no user has is refused, and the discount is not applied.
        compose.onNodeWithText("PIN").performTextInput("1111"); click("Apply")
        waitFor("Invalid PIN or account locked")
        assertEquals(0.0, vm.cart.value.single().discountPct, 0.0)
        // The owner's PIN from setUp approves the discount.
        compose.onNodeWithText("1111").performTextReplacement("9876"); click("Apply")
        compose.waitUntil(5_000) { vm.cart.value.single().discountPct == 50.0 }
    }

    @Test fun cardOnSimulatorTerminalThenPrintReceipt() {
        val printer = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val jobs = LinkedBlockingQueue<String>()
        // Takes a single job, then closes the server.
        thread(isDaemon = true) { printer.use { s -> s.accept().use { jobs += String(it.getInputStream().readBytes()) } } }
        vm.saveSettings(vm.settings.value.copy(paymentTerminalEnabled = true, paymentTerminalType = "SIMULATOR",
            selectedPrinter = "network|127.0.0.1|${printer.localPort}"))
        ringUp("Zcola")
        compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
        click("Credit Card"); click("Pay")
        click("Simulate Card Decline")
        // A declined card keeps the item in the cart.
        assertEquals(1, vm.cart.value.size)
        click("Simulate Tap (No Tip)")
        compose.mainClock.advanceTimeBy(1_000)
        waitFor("Receipt #")
        assertEquals(0, vm.cart.value.size)
        click("Print")
        // The printed receipt must name the item. poll yields null after 10 seconds, which fails
        // the test.
        assertTrue("Zcola" in jobs.poll(10, TimeUnit.SECONDS)!!)
    }

    @Test fun quickActionMarksItem86AndBack() {
        click("To Go"); click("Continue to ordering"); waitFor("Zdrinks"); click("Zdrinks")
        // A long press opens the item's quick actions.
        compose.onNodeWithText("Zcola").performTouchInput { longClick() }; compose.waitForIdle()
        click("Mark as 86 (Sold Out)"); waitFor("86")
        click("Zcola")
        // A sold-out item is not added to the cart; a toast explains why instead.
        assertEquals("Item is 86'd / sold out. Long-press to change.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, vm.cart.value.size)
        compose.onNodeWithText("Zcola").performTouchInput { longClick() }; compose.waitForIdle()
        click("Mark as Available")
        // Polls the availability flag in the repository until it flips back.
        compose.waitUntil(5_000) { runBlocking { vm.getRepo().getMenu() }.single { it.id == "m1" }.available }
    }
}
