/*
 * Drives MainActivity under Robolectric through its Compose UI; the compose rule is empty, so each
 * test builds the activity itself and closes it with use. The helpers are shared by the tests.
 * ownerSetUp creates the owner with PIN 5829 and leaves that owner signed in. pin taps digit
 * buttons and then Sign In. bindBlocked writes a bound token and a refused entitlement into
 * DeviceTokenStore. That entitlement lives outside any activity, so the After hook resets it
 * before the next test.
 */
package com.example.restaurantpos

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.data.DeviceTokenStore
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.TenantEntitlement
import com.example.restaurantpos.ui.PosRoute
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start: first-run setup, PIN login and logout, a blocked login, the clock dialog, navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h800dp-land-mdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Puts back a default TenantEntitlement so a refused one written by bindBlocked does not carry
     * into the next test, then runs the main looper's pending work.
     */
    @After fun idle() {
        DeviceTokenStore.entitlement.value = TenantEntitlement()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each character is clicked as the button whose text is that digit, so "5829" is clicks on 5,
     * 8, 2 and 9; onNodeWithText fails if a digit matches no node or more than one.
     */
    private fun pin(digits: String) {
        digits.forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.onNodeWithText("Sign In").performClick()
        compose.waitForIdle()
    }

    /**
     * The first two editable fields, in semantics-tree order, get the PIN and its repeat; the
     * tests after this click Logout at once, so they rely on setup ending signed in as owner.
     */
    private fun ownerSetUp() {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("5829")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("5829")
        compose.onNodeWithText("Set Owner PIN").performClick()
        compose.waitForIdle()
    }

    /** The device is bound and its entitlement says the trial has ended. */
    private fun bindBlocked() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        DeviceTokenStore.save(ctx, "token", "tenant")
        // The entitlement is active in status but not entitled, with reason trial_expired; the
        // tests that use this expect the trial-ended message at login.
        DeviceTokenStore.setEntitlement(ctx, status = "active", entitled = false, reason = "trial_expired", endsAt = 1L)
    }

    @Test fun setupLoginLogoutClockInAndNavigate() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Initial Setup: Create Owner PIN").assertExists()
            ownerSetUp()
            // performScrollTo brings the rail item into view in its scrollable container before
            // the click.
            compose.onNodeWithText("Logout").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Enter your PIN to sign in").assertExists()
            pin("1111")
            // The wrong PIN keeps the login screen up with an error, and the next pin call starts
            // from there.
            compose.onNodeWithText("Invalid PIN").assertExists()
            pin("5829")
            // Every destination opens for the owner.
            PosRoute.entries.forEach { r ->
                compose.onAllNodesWithText(r.label)[0].performScrollTo().performClick()
                compose.waitForIdle()
                // Needs a node that both has the label and is selected, so a click that did not
                // change destination fails; [0] above is used because a label can appear on more
                // than one node.
                compose.onNode(hasText(r.label) and isSelected()).assertExists()
            }
            // The clock dialog opens from the rail; clocking in itself is PosViewModelTest's.
            compose.onNodeWithText("Clock In").performScrollTo().performClick()
            compose.onNodeWithText("Staff Clock In / Out").assertExists()
        }
    }

    @Test fun aDestinationTheUserMayNotOpenIsNotShown() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            ownerSetUp()
            // The manager is written straight into the repository, and runBlocking makes the write
            // finish before the UI is driven on.
            runBlocking { (it.get().application as PosApplication).repository.upsertUser("mia", "4826", Role.MANAGER, "Mia") }
            // The owner is left on Users before logging out, so the next check shows the manager
            // does not inherit that screen.
            compose.onAllNodesWithText("Users")[0].performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Logout").performScrollTo().performClick()
            compose.waitForIdle()
            pin("4826")
            // The manager lands on Sale, not on the owner's Users screen, and Settings' Users tile does nothing.
            compose.onNode(hasText("Sale") and isSelected()).assertExists()
            compose.onNodeWithText("Settings").performScrollTo().performClick()
            // With Users not on the manager's rail, the only node with this text is the Settings
            // tile.
            compose.onNodeWithText("Users").performClick()
            compose.waitForIdle()
            compose.onNode(hasText("Settings") and isSelected()).assertExists()
            compose.onNodeWithText("Add User").assertDoesNotExist()
        }
    }

    @Test fun boundExpiredEntitlementBlocksLogin() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            ownerSetUp()
            compose.onNodeWithText("Logout").performScrollTo().performClick()
            // Binding happens after logout and before the PIN is entered, so the refusal comes
            // from the login check itself.
            bindBlocked()
            pin("5829")
            compose.onNodeWithText("Trial ended — contact your provider to continue.").assertExists()
        }
    }

    @Test fun boundExpiredEntitlementRefusesTheSavedSession() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            ownerSetUp()
        }
        // Runs while no activity is open, so the second start begins with the device already bound
        // and blocked.
        bindBlocked()
        // A restart with the owner's session saved shows the PIN login, and the login is refused.
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Lets the restarted activity finish its start-up work before any digit is tapped.
            compose.waitForIdle()
            pin("5829")
            compose.onNodeWithText("Trial ended — contact your provider to continue.").assertExists()
        }
    }
}
