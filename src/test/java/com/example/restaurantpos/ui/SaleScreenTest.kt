package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class SaleScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var vm: PosViewModel

    @Before fun setUp() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val repo = PosRepository(ctx)
        vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)
        runBlocking {
            repo.addUser("boss", "9876", Role.OWNER, "Boss")
            repo.addCategory("Zdrinks")
            repo.upsertMenuItem(MenuItem("m1", "Zcola", 2.50, "Zdrinks"))
            repo.upsertMenuItem(MenuItem("m2", "Ztea", 3.00, "Zdrinks"))
            repo.upsertCoupon(Coupon("SAVE10", "percent", 10.0))
            repo.addTable("T1", 4, "Main")
            vm.login("9876")
        }
        compose.setContent { SaleScreen(vm) {} }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun ringUpEditCouponPayCashShowsReceipt() {
        click("To Go"); click("Continue to ordering")
        click("Pay $0.00")
        compose.onNodeWithText("No items yet").assertExists()
        waitFor("Zdrinks"); click("Zdrinks"); click("Zcola"); waitFor("1× Zcola"); click("Ztea"); waitFor("1× Ztea")
        click("1× Zcola")
        compose.onNodeWithText("Note").performTextInput("no ice")
        click("Save")
        compose.onNodeWithText("no ice").assertExists()
        click("Apply Coupon")
        compose.onNodeWithText("Coupon code").performTextInput("BOGUS")
        click("Apply"); waitFor("not found")
        compose.onNodeWithText("BOGUS").performTextReplacement("SAVE10")
        click("Apply"); waitFor("(SAVE10)")
        compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
        compose.onNodeWithText("Received").performTextInput("20")
        click("Pay"); waitFor("Receipt #")
        compose.onNodeWithText("Change Due").assertExists()
        assertEquals(0, vm.cart.value.size)
        click("Done")
        compose.onNodeWithText("To Go").assertExists()
    }

    @Test fun dineInNeedsTableThenSavesOpenTicket() {
        click("Dine In")
        click("+")
        click("Continue to ordering")
        compose.onNodeWithText("Select a table before saving this dine-in order.").assertExists()
        click("Select Table"); waitFor("Main"); click("Main"); waitFor("T1"); click("T1")
        click("Continue to ordering")
        waitFor("Zdrinks"); click("Zdrinks"); click("Ztea"); waitFor("1× Ztea")
        click("Save as Ticket")
        compose.waitUntil(5_000) { runBlocking { vm.getRepo().getOpenTickets() }.isNotEmpty() }
        val t = runBlocking { vm.getRepo().getOpenTickets() }.single()
        assertEquals("T1" to 2, t.table to t.guests)
    }
}
