/*
 * Runs MainActivity with the customer display enabled and a second screen added, which opens a
 * CustomerPresentation dialog. It also runs a HostServer on a free port. The test signs in with
 * the PIN pad, builds a To Go order with one Zcola and customer Ann, and pays 5 in cash. At each
 * stage it checks the presentation's text, CustomerDisplayHub's current state, and the host's
 * /cfd/state JSON. Finally it backdates the completed state and checks that the display returns to
 * the welcome text on the screen, in the hub and on the host page.
 */
package com.example.restaurantpos.ui

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.MainActivity
import com.example.restaurantpos.PosApplication
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.CustomerDisplayHub
import com.example.restaurantpos.data.CustomerDisplayMode
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.net.HostServer
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** The customer display on a second screen, and the host's page of the same state, through a sale in the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CustomerDisplayTest {
    // Effects resume on the main thread, as in the app, not on the IO worker that wakes them.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Runs whatever is still queued on the main looper after each test.
     */
    @After fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each tap is followed by waitForIdle, so the next lookup sees the recomposed screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun presentationFollowsTheSaleAndTheHostPageServesIt() {
        val app = ApplicationProvider.getApplicationContext<PosApplication>()
        val repo = app.repository
        repo.saveSettings(repo.loadSettings().copy(customerDisplayEnabled = true, customerDisplayWelcomeText = "Hello guest"))
        runBlocking {
            repo.addUser("boss", "9876", Role.OWNER, "Boss")
            repo.addCategory("Zdrinks")
            repo.upsertMenuItem(MenuItem("m1", "Zcola", 2.50, "Zdrinks"))
            repo.saveCustomer(Customer("5551234567", "Ann", points = 7))
        }
        // The extra display must exist before the activity is set up, or no presentation is
        // opened.
        ShadowDisplayManager.addDisplay("w480dp-h320dp")
        val port = ServerSocket(0).use { it.localPort }
        val host = HostServer(app, repo, port, "host", expectedPin = "1234").also { it.start() }
        // Fetched anew on each call, so every read shows the host's current state.
        fun page() = JSONObject(URL("http://127.0.0.1:$port/cfd/state").readText())
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup().use {
                assertTrue(ShadowDialog.getLatestDialog() is CustomerPresentation)
                waitFor("Hello guest")
                "9876".forEach { d -> compose.onNodeWithText(d.toString()).performClick() }
                click("Sign In")
                click("To Go"); click("Continue to ordering"); waitFor("Zdrinks"); click("Zdrinks"); click("Zcola")
                click("Add customer"); waitFor("Ann · 5551234567"); click("Ann · 5551234567")
                // Items, customer and total on the presentation ("1 × " is its row; the cart writes "1× ").
                waitFor("1 × Zcola"); waitFor("Ann (***) ***-4567")
                val ordering = CustomerDisplayHub.current()
                assertEquals(CustomerDisplayMode.ORDERING, ordering.mode)
                // The hub keeps money in cents, and the host page reports the same total.
                assertEquals(272L, ordering.totalCents)
                assertEquals("Zcola", page().getJSONArray("items").getJSONObject(0).getString("name"))
                assertEquals(272L, page().getLong("totalCents"))

                // The pay button's label carries the amount after "Pay $", so it is matched by
                // substring.
                compose.onNodeWithText("Pay $", substring = true).performClick(); compose.waitForIdle()
                compose.onNodeWithText("Received").performTextInput("5")
                click("Pay")
                waitFor("Thank you for dining with us!")
                val done = CustomerDisplayHub.current()
                assertEquals(CustomerDisplayMode.COMPLETED, done.mode)
                // Received 500 cents minus the 272 total gives 228 change.
                assertEquals(228L, done.changeCents)
                // Comparing pairs checks mode and order id in one assertion.
                assertEquals("COMPLETED" to done.orderId, page().getString("mode") to page().getString("orderId"))

                // Once shown for more than the auto-clear time, the display goes back to the welcome.
                CustomerDisplayHub.update(done.copy(timestamp = System.currentTimeMillis() - 61_000))
                // Moves the compose test clock forward so timed effects in the composition run
                // against the backdated timestamp.
                compose.mainClock.advanceTimeBy(6_000)
                compose.waitUntil(10_000) { CustomerDisplayHub.current().mode == CustomerDisplayMode.WELCOME }
                waitFor("Hello guest")
                assertEquals("WELCOME", page().getString("mode"))
            }
        } finally {
            // Stopped in finally so the port is released even if an assertion fails.
            host.stop()
        }
    }
}
