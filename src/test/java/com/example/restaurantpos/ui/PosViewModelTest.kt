/*
 * Exercises PosViewModel directly against a real PosRepository under Robolectric, with no UI. Each
 * test builds a view model through the factory; ownerVm also sets up the first owner and saves a
 * burger and a soda. Many view model calls return before their work is stored, so settle runs the
 * main looper until a repository read agrees. The tests cover sign-in and lockout, roles, cart and
 * bill math, checkout and ids, tickets, refunds and voids, kitchen and timecards, catalogue edits,
 * and loyalty points.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosViewModelTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repo: PosRepository
    /**
     * The barcode 111 and the stock of 5 are checked later: the lookup finds Burger, and selling
     * two leaves 3.
     */
    private val burger = MenuItem("tb", "Burger", 10.0, "Mains", barcode = "111", stock = 5)
    private val soda = MenuItem("ts", "Soda", 2.5, "Drinks")

    @Before
    fun setUp() {
        repo = PosRepository(ctx)
    }

    /**
     * Each call gives a separate view model on the same repository, which lets tests check what a
     * new instance reads from storage.
     */
    private fun newVm(): PosViewModel = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)

    /** Runs the main looper until [cond] holds (repository work may finish on other threads). */
    private fun settle(cond: () -> Boolean) {
        // Up to 500 rounds of running the main looper and sleeping 10 ms, then failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        error("condition not reached")
    }

    /** A view model with the owner (PIN 9876) signed in and the two menu items saved. */
    private fun ownerVm(): PosViewModel = runBlocking {
        val vm = newVm()
        // usersExist stays null until its load finishes; setting up the owner before that would
        // race with it.
        settle { vm.usersExist.value != null }
        assertTrue(vm.setupFirstOwner("9876"))
        vm.upsertMenuItem(burger)
        vm.upsertMenuItem(soda)
        // upsertMenuItem returns before the write lands, so the test waits until both ids are
        // readable.
        settle { runBlocking { repo.getMenu() }.map { it.id }.containsAll(listOf("tb", "ts")) }
        vm
    }

    @Test
    fun ownerSetupLoginLockoutLogoutAndSessionRestore() = runBlocking {
        val vm = newVm()
        settle { vm.usersExist.value != null }
        assertEquals(false, vm.usersExist.value)
        // 1234 is expected to be refused while 9876 is accepted.
        assertFalse(vm.setupFirstOwner("1234"))
        assertTrue(vm.setupFirstOwner("9876"))
        assertTrue(vm.isLoggedIn())
        assertEquals(Role.OWNER, vm.currentUser.value?.role)
        // A second view model picks the saved session up.
        val restored = newVm()
        settle { restored.currentUser.value != null }
        // The first owner is saved under the username "owner".
        assertEquals("owner", restored.currentUser.value?.username)
        vm.logout()
        assertFalse(vm.isLoggedIn())
        repeat(5) { assertFalse(vm.login("0000")) }
        // Five wrong PINs lock the view model, and after that even the right PIN is refused.
        assertTrue(vm.pinLocked)
        assertFalse(vm.login("9876"))
        // A new instance starts unlocked and without a session after logout, so the lock belongs
        // to one instance only.
        val fresh = newVm()
        settle { fresh.usersExist.value == true }
        assertNull(fresh.currentUser.value)
        assertTrue(fresh.login("9876"))
        // Wrong clock-in PINs count toward the same lockout.
        repeat(5) { assertTrue(fresh.clockInByPin("0000").isFailure) }
        assertTrue(fresh.pinLocked)
    }

    @Test
    fun staffAccountsAndRolePermissions() = runBlocking {
        val vm = ownerVm()
        assertTrue(vm.canRefund && vm.canManageUsers && vm.canDeletePaid)
        assertTrue(vm.addUser("wendy", "5555", Role.WAITER, "Wendy"))
        assertTrue(vm.changeUserPin("wendy", "5556"))
        // The second PIN change replaces the first, so only 5557 signs Wendy in.
        assertTrue(vm.updateUserPin(vm.getUsersSnapshot().first { it.username == "wendy" }, "5557") is AuthResult.Success)
        vm.logout()
        assertFalse(vm.login("5555"))
        assertTrue(vm.login("5557"))
        assertFalse(vm.canRefund || vm.canManageUsers || vm.canDeletePaid)
        // A waiter needs a supervisor PIN for what the role does not allow.
        assertEquals(PinResult.Failed, vm.authorizeManager("1111", "void_order", fallbackAllowed = false))
        assertEquals(PinResult.Ok, vm.authorizeManager("9876", "void_order", fallbackAllowed = false))
        vm.deleteUser("wendy")
        settle { runBlocking { vm.getUsersSnapshot() }.none { it.username == "wendy" } }
    }

    @Test
    fun orderEntryCartAndBarcode() = runBlocking {
        val vm = ownerVm()
        vm.chooseOrderType("Dine In")
        vm.completeEntryDetails()
        // The first call advances to step 1; step 2 needs a table and a party size.
        assertEquals(1, vm.orderEntryStep.value)
        vm.selectTable("T1")
        vm.setPartySize(3)
        vm.completeEntryDetails()
        assertEquals(2, vm.orderEntryStep.value)
        assertEquals("Burger", vm.lookupBarcode("111")?.name)
        vm.addToCart(burger)
        vm.addToCart(burger)
        vm.addToCart(soda)
        // Adding the same item twice raises its line quantity instead of adding a second line.
        assertEquals(listOf(2, 1), vm.cart.value.map { it.qty })
        // Soda's quantity goes from 1 to 0, which removes the line.
        vm.changeQty(vm.cart.value[1], -1)
        assertEquals(listOf("Burger"), vm.cart.value.map { it.item.name })
        // Line edits: seat, course, hold, dietary tag, discount, comp.
        vm.setLineSeat(vm.cart.value[0], 2)
        vm.setLineCourse(vm.cart.value[0], 3)
        vm.toggleLineHold(vm.cart.value[0])
        val line = vm.cart.value[0]
        assertEquals(Triple(2, 3, true), Triple(line.seatNumber, line.course, line.hold))
        vm.setLineDiscount("tb", 10.0)
        // The 10.0 acts as a percent of the burger line: 2 × 10.00 = 20.00, minus 2.00, gives
        // 18.00.
        assertEquals(18.0, vm.billBreakdown().subtotal - vm.billBreakdown().lineDiscount, 0.001)
        vm.compLine("tb", true)
        // A comped line charges nothing, so the whole bill becomes zero.
        assertEquals(0.0, vm.billBreakdown().total, 0.001)
    }

    @Test
    fun billDiscountsCouponTipCheckoutAndReceipt() = runBlocking {
        val vm = ownerVm()
        vm.saveSettings(vm.settings.value.copy(taxRate = 0.1))
        vm.chooseOrderType("To Go")
        repeat(2) { vm.addToCart(burger) }
        vm.setTipPct(0.1)
        assertTrue(vm.setOrderDiscountPct(50.0))
        var b = vm.billBreakdown()
        // 20.00 gross, 10.00 off, 1.00 tax, 2.00 tip on gross.
        assertEquals(listOf(20.0, 10.0, 1.0, 2.0, 13.0), listOf(b.subtotal, b.discount, b.tax, b.tip, b.total))
        repo.upsertCoupon(Coupon("SAVE5", "amount", 5.0))
        // An unknown code returns a message, while a valid one returns null in either case and can
        // be applied again.
        assertNotNull(vm.applyCoupon("NOPE"))
        assertNull(vm.applyCoupon("save5"))
        assertNull(vm.applyCoupon("SAVE5"))
        b = vm.billBreakdown()
        // The 5.00 coupon replaces the 50 % discount instead of adding to it.
        assertEquals(5.0, b.discount, 0.001)
        vm.checkout(listOf(Payment("", "Cash", b.total, cashReceived = b.total + 3.0)))
        settle { vm.receipt.value != null }
        val r = vm.receipt.value!!
        assertEquals(b.total, r.total, 0.001)
        // 3.00 more cash than the total comes back as change.
        assertEquals(3.0, r.change, 0.001)
        // A reprint taxes the discounted amount, as the sale did.
        assertEquals(r.tax, vm.receiptFromOrder(repo.getOrder(r.id)!!)!!.tax, 0.001)
        assertTrue(vm.cart.value.isEmpty())
        // Five in stock minus the two burgers sold.
        assertEquals(3, repo.getMenu().first { it.id == "tb" }.stock)
        vm.clearReceipt()
        vm.addToCart(soda)
        vm.checkout(listOf(Payment("", "Card", vm.billBreakdown().total)))
        settle { vm.receipt.value != null }
        assertTrue(vm.receipt.value!!.id != r.id)
        // After a restart whose first sequence fetch failed, the next order still gets an unused id.
        var fetches = 0
        // Built directly on an anonymous repository whose first nextOrderSeq call throws; the test
        // expects checkout to succeed anyway.
        val restarted = PosViewModel(object : PosRepository(ctx) {
            override suspend fun nextOrderSeq(tabletNo: String) = if (fetches++ == 0) error("offline") else super.nextOrderSeq(tabletNo)
        })
        restarted.addToCart(soda)
        restarted.checkout(listOf(Payment("", "Card", restarted.billBreakdown().total)))
        // Waits for either outcome so that a checkout error shows in the assertion below.
        settle { restarted.receipt.value != null || restarted.checkoutError.value != null }
        assertNull(restarted.checkoutError.value)
    }

    @Test
    fun openTicketRecallAmendAndPay() = runBlocking {
        val vm = ownerVm()
        vm.chooseOrderType("Dine In")
        vm.selectTable("T2")
        vm.addToCart(burger)
        vm.openTicket()
        // openTicket stores the ticket and empties the cart.
        settle { vm.cart.value.isEmpty() }
        val ticket = repo.getOpenTickets().single()
        vm.recall(ticket)
        settle { vm.cart.value.isNotEmpty() }
        // recall loads the ticket into the cart and marks it as being edited.
        assertEquals(ticket.id, vm.editingOrderId.value)
        vm.addToCart(soda)
        vm.updateEditing()
        // updateEditing writes the added soda to the same ticket, which then has two lines.
        settle { runBlocking { repo.getItemsForOrder(ticket.id) }.size == 2 }
        vm.recall(repo.getOpenTickets().single())
        settle { vm.cart.value.size == 2 }
        vm.payEditing(listOf(Payment("", "Card", vm.billBreakdown().total)))
        settle { vm.receipt.value != null }
        assertTrue(repo.getOpenTickets().isEmpty())
        // Paying the recalled ticket marks it paid and takes it off the open list.
        assertTrue(repo.getOrder(ticket.id)!!.paid)
    }

    @Test
    fun splitMergeTransferAndVoidTicketWithPin() = runBlocking {
        val vm = ownerVm()
        vm.chooseOrderType("Dine In")
        vm.selectTable("T1")
        vm.addToCart(burger)
        vm.addToCart(soda)
        vm.compLine("ts", true)
        vm.splitItems(listOf(1, 2), 2)
        // The split leaves two open tickets.
        settle { runBlocking { repo.getOpenTickets() }.size == 2 }
        // The comped soda's check charges nothing.
        assertEquals(0.0, repo.getOpenTickets().minOf { it.total }, 0.001)
        val (a, b) = repo.getOpenTickets()
        // Merging a into b leaves one ticket that holds both lines.
        vm.mergeTickets(listOf(a.id), b.id)
        settle { runBlocking { repo.getOpenTickets() }.size == 1 }
        val merged = repo.getOpenTickets().single()
        assertEquals(2, repo.getItemsForOrder(merged.id).size)
        vm.transferTicket(merged.id, "T9")
        settle { runBlocking { repo.getOpenTickets() }.single().table == "T9" }
        vm.addUser("wendy", "5555", Role.WAITER, "Wendy")
        vm.logout()
        assertTrue(vm.login("5555"))
        // The waiter needs a supervisor PIN: 0000 is refused and the owner's 9876 voids the
        // ticket.
        assertFalse(vm.voidTicketWithPin(merged.id, "0000", false, "Other"))
        assertTrue(vm.voidTicketWithPin(merged.id, "9876", false, "Other"))
        assertTrue(repo.getOpenTickets().isEmpty())
    }

    @Test
    fun refundVoidAndDeletePaidOrders() = runBlocking {
        val vm = ownerVm()
        // Rings up three separate cash sales of a soda and keeps their ids.
        val ids = (1..3).map {
            vm.addToCart(soda)
            val total = vm.billBreakdown().total
            vm.checkout(listOf(Payment("", "Cash", total, cashReceived = total)))
            settle { vm.receipt.value != null || vm.checkoutError.value != null }
            assertNull(vm.checkoutError.value)
            vm.receipt.value!!.id.also { vm.clearReceipt() }
        }
        // Refund and void report through committed and are stored at once; delete is waited for.
        assertTrue(vm.refundOrder(ids[0], "Other").committed)
        assertTrue(repo.getOrder(ids[0])!!.refunded)
        assertTrue(vm.voidPaidOrder(ids[1], "Other").committed)
        assertTrue(repo.getOrder(ids[1])!!.voided)
        vm.deletePaidOrder(ids[2])
        settle { runBlocking { repo.getOrder(ids[2]) } == null }
    }

    @Test
    fun kitchenClockAndShift() = runBlocking {
        val vm = ownerVm()
        vm.chooseOrderType("Dine In")
        vm.selectTable("T1")
        vm.addToCart(burger)
        vm.openTicket()
        settle { runBlocking { vm.loadKitchenTickets() }.size == 1 }
        val t = vm.loadKitchenTickets().single()
        vm.setTicketAllLinesDone(t.order.id, true)
        // Accepts either outcome: the ticket leaves the kitchen list or shows all lines done.
        settle { runBlocking { vm.loadKitchenTickets() }.let { it.isEmpty() || it.single().allDone } }
        assertNotNull(vm.clockInCurrentUser("start"))
        // Clocking in leaves exactly one active timecard for the owner.
        assertEquals(1, vm.getTimecards(userId = "owner").count { it.isActive })
        assertTrue(vm.clockOutCurrentUser())
        assertTrue(vm.getTimecards(userId = "owner").none { it.isActive })
    }

    @Test
    fun menuCategoryModifierFloorCustomerAndSettingsEdits() = runBlocking {
        val vm = ownerVm()
        vm.addCategory("Sides")
        settle { runBlocking { repo.getCategories() }.contains("Sides") }
        assertTrue(vm.renameCategory("Sides", "Extras"))
        // Renaming and deleting report success with true.
        assertTrue(vm.deleteCategory("Extras"))
        vm.toggleAvailable("ts", false)
        settle { runBlocking { repo.getMenu() }.first { it.id == "ts" }.available.not() }
        vm.deleteMenuItem("ts")
        settle { runBlocking { repo.getMenu() }.none { it.id == "ts" } }
        vm.addTable("T5", 4, "Patio")
        settle { runBlocking { repo.getTables() }.any { it.name == "T5" } }
        vm.removeTable("T5")
        settle { runBlocking { repo.getTables() }.none { it.name == "T5" } }
        vm.setCustomerPhone("555-123-4567")
        vm.setCustomerName("Ann")
        vm.saveCurrentCustomer()
        // The customer typed in is saved under the phone number entered.
        settle { runBlocking { vm.savedCustomers() }.any { it.name == "Ann" } }
        vm.deleteCustomer(vm.savedCustomers().single().phone)
        settle { runBlocking { vm.savedCustomers() }.isEmpty() }
        vm.saveSettings(vm.settings.value.copy(tabletNo = "7"))
        // Settings saved through the view model can be read back from the repository right away.
        assertEquals("7", repo.loadSettings().tabletNo)
    }

    @Test
    fun compNeedsSupervisorPinAndLoyaltyRedeemBooksPoints() = runBlocking {
        val vm = ownerVm()
        // No tax; 100 points redeem for 5.00 off.
        vm.saveSettings(vm.settings.value.copy(taxRate = 0.0, loyaltyEnabled = true, loyaltyRedeemPoints = 100, loyaltyRedeemDiscount = 5.0))
        repo.saveCustomer(Customer("5551234567", "Ann", points = 120))
        vm.addUser("wendy", "5555", Role.WAITER, "Wendy")
        vm.logout()
        assertTrue(vm.login("5555"))
        vm.addToCart(burger)
        vm.addToCart(soda)
        // A waiter cannot comp a line alone, and the waiter's own PIN does not authorize it
        // either.
        assertFalse(vm.compLine("ts", true))
        assertFalse(vm.authorizeDiscountOrComp("5555"))
        assertTrue(vm.authorizeDiscountOrComp("9876"))
        assertTrue(vm.compLine("ts", true, supervisorAuthorized = true))
        vm.setCustomerPhone("555-123-4567")
        // The dashed phone number finds the customer stored as 5551234567.
        settle { vm.currentCustomer.value?.points == 120 }
        vm.toggleRedeemLoyaltyPoints()
        val b = vm.billBreakdown()
        // Burger 10.00 plus the comped soda at 0.00, minus the 5.00 redemption, leaves a 5.00
        // total.
        assertEquals(listOf(5.0, 5.0), listOf(b.loyaltyDiscount, b.total))
        vm.checkout(listOf(Payment("", "Cash", b.total, cashReceived = b.total)))
        settle { vm.receipt.value != null }
        // 120 - 100 redeemed + 5 earned on the 5.00 paid.
        assertEquals(25, repo.getCustomer("5551234567")!!.points)
    }
}
