/*
 * Covers the Customers screen, the Users screen and the staff timecards dialog, rendered alone
 * against one repository and view model per test. Each step acts through the UI. settle then polls
 * the repository until the change lands, idling the main looper so the view model's work can run.
 * The second class starts from MainActivity instead. It sets the owner PIN, opens Customers,
 * answers the file picker with a CSV, confirms the preview, and polls until the imported customer
 * is stored.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.MainActivity
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Customers and Users screens and the staff timecards dialog on a view model built as the factory builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1024dp-h800dp-land-mdpi")
class CustomersUsersScreenTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val repo = PosRepository(ctx)
    private val vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)

    /**
     * Up to 200 tries, 20 ms apart (about 4 s); each try idles the main looper and then runs the
     * suspend check to completion.
     */
    private fun settle(done: suspend () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runBlocking { done() }) return
            Thread.sleep(20)
        }
        throw AssertionError("not settled")
    }

    private fun waitText(t: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * When a label appears more than once, the last matching node is tapped; the paired Delete and
     * Save taps depend on that order.
     */
    private fun click(t: String) = compose.onAllNodesWithText(t).onLast().performClick()

    /** Taps a key of the PIN pad (inside a scrolling dialog). */
    private fun keys(digits: String) = digits.forEach { compose.onAllNodesWithText(it.toString()).onLast().performScrollTo().performClick() }

    @Test
    fun searchEditPointsAndDeleteCustomer() {
        // Ann has an address and 40 points; Bob has neither, so a search on the address leaves
        // only Ann.
        runBlocking { repo.saveCustomer(Customer("5551234567", "Ann", "1 Main St", points = 40)); repo.saveCustomer(Customer("5559876543", "Bob")) }
        compose.setContent { CustomersScreen(vm) {} }
        waitText("Bob")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("main")
        compose.waitUntil(5000) { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isEmpty() }
        click("Edit")
        // Text fields by position: the assertion below shows index 1 sets the name and index 3 the
        // points.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Ann Lee")
        compose.onAllNodes(hasSetTextAction())[3].performTextReplacement("15")
        click("Save")
        // Points may go down: the edit sets them, the save alone would keep the higher stored count.
        settle { repo.getCustomer("5551234567")?.let { it.name == "Ann Lee" && it.points == 15 } == true }
        // The first Delete opens a confirmation, and the second confirms it.
        click("Delete")
        click("Delete")
        settle { repo.getCustomer("5551234567") == null }
    }

    @Test
    fun addUserChangePinRefusedThenChangedRoleAndDelete() {
        runBlocking { assertTrue(vm.setupFirstOwner("9876")) }
        compose.setContent { UserManagerScreen(vm) {} }
        waitText("owner")
        click("Add User")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("sam")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Sam")
        compose.onNodeWithText("Cashier").performScrollTo().performClick()
        keys("1357")
        click("Create")
        settle { repo.getUser("sam")?.role == Role.CASHIER }

        // A PIN another user holds is refused and the dialog stays open with the message.
        waitText("Sam")
        // The second "Change PIN" is Sam's, the first belonging to the owner listed before him.
        compose.onAllNodesWithText("Change PIN")[1].performClick()
        // 9876 is the owner's PIN, so the change must be refused.
        keys("9876")
        click("Save")
        waitText("PIN not changed")
        // The pad's C key comes first, before 2468; afterwards 2468 logs in as sam.
        keys("C2468")
        click("Save")
        settle { repo.loginByPin("2468")?.username == "sam" }

        click("Role")
        click("Manager")
        settle { repo.getUser("sam")?.role == Role.MANAGER }
        click("Delete")
        settle { repo.getUser("sam") == null }
    }

    @Test
    fun timecardClockOutWithNotesEditAddManualAndDelete() {
        runBlocking {
            // A waiter who clocks in has one active timecard when the dialog opens.
            repo.addUser("sam", "2468", Role.WAITER, "Sam")
            assertTrue(vm.clockInByPin("2468").isSuccess)
        }
        fun cards() = runBlocking { repo.getTimecards() }
        compose.setContent { StaffTimecardsDialog(vm, repo) {} }
        waitText("Sam · ACTIVE")
        compose.onNodeWithText("Sam · ACTIVE", substring = true).performClick()
        // The notes field is the last text field in the opened card.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("late")
        click("Clock Out Now")
        settle { cards().single().let { !it.isActive && it.notes == "late" } }

        waitText("Sam · COMPLETED")
        compose.onNodeWithText("Sam · COMPLETED", substring = true).performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("fixed")
        click("Save")
        settle { cards().single().notes == "fixed" }

        click("+ Timecard")
        // Saving with no employee chosen keeps the dialog open with a message.
        click("Save")
        waitText("Please select an employee")
        click("Sam")
        // 1.5 hours entered in the first field: 1.5 × 3,600,000 ms = 5,400,000 ms.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("1.5")
        click("Save")
        settle { cards().size == 2 }
        // The manual card is the one with empty notes; the other card holds "fixed".
        assertEquals(5_400_000L, cards().single { it.notes.isEmpty() }.durationMs())

        compose.onAllNodesWithText("Delete")[0].performClick()
        click("Delete")
        settle { cards().size == 1 }
    }
}

/** The customer CSV import from the start: owner setup, the Customers destination, the file picker's answer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h800dp-land-mdpi")
class CustomerImportStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun importCustomerCsvFile() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val file = File(ctx.cacheDir, "customers.csv").apply {
            // Two data rows: Cara with a formatted phone and $12.50 spend, and a row with an empty
            // phone. The preview below counts one importable customer and one without a phone.
            writeText("First Name,Last Name,Phone Number,Lifetime Spend\nCara,Diaz,(555) 222-3333,\$12.50\nNo,Phone,,1\n")
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { ac ->
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("5829")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("5829")
            compose.onNodeWithText("Set Owner PIN").performClick()
            compose.onAllNodesWithText("Customers")[0].performScrollTo().performClick()
            compose.onNodeWithText("Import Customers").performClick()
            // The import button starts the file picker for a result; the test answers it with the
            // CSV's Uri as if a file was chosen.
            val picked = shadowOf(ac.get()).nextStartedActivityForResult
            shadowOf(ac.get()).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            compose.waitUntil(5000) { compose.onAllNodesWithText("Will import 1 customers, 1 without phone", substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Import").performClick()
            // A second repository over the same context reads what the app's import wrote.
            val repo = PosRepository(ctx)
            val saved = (1..200).firstNotNullOfOrNull {
                shadowOf(Looper.getMainLooper()).idle()
                // The elvis branch sleeps 20 ms only on a miss and yields null, so
                // firstNotNullOfOrNull keeps trying, up to 200 times.
                runBlocking { repo.getCustomer("5552223333") } ?: null.also { Thread.sleep(20) }
            }
            // The phone is stored as its digits only, and $12.50 as 1250 cents.
            assertEquals("Cara Diaz" to 1250L, saved?.let { it.name to it.totalSpentCents })
        }
        // Runs work the activity queued while closing, after the use block ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
