/*
 * Drives the whole app under Robolectric, from first launch through owner setup to the Settings
 * screen, and checks each Settings dialog against stored settings, the host-mode service, the
 * drawn window, toasts and the repository. Every test calls start first. It builds MainActivity,
 * enters the owner PIN twice and opens Settings, and the activity controller it keeps is closed
 * after each test. Dialog work goes through click and field on the semantics tree, and document
 * pickers are answered by pick with a file Uri. Backup and import tests seed orders through the
 * application's repository, then read the result back from it or from the latest toast.
 */
package com.example.restaurantpos.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.MainActivity
import com.example.restaurantpos.PosApplication
import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.HealthMonitor
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.net.HostModeService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.security.Permission

/** Settings from the start: sign in, open Settings, work its dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    /**
     * The empty rule sets no content, and the nodes come from the activity that start builds, so
     * start must run before any node lookup.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter read on each use; the cast holds because the config names no application class, so
     * the manifest's PosApplication is the one running.
     */
    private val repo get() = (ctx as PosApplication).repository
    private var activity: ActivityController<MainActivity>? = null

    @After fun close() {
        T.setLanguage("auto")
        // Closing the controller and then idling the main looper runs the destroy callbacks before
        // the next test starts.
        activity?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(text: String) {
        // Takes the first match, because once a dialog is open its title can repeat the label of
        // the row that opened it.
        val node = compose.onAllNodesWithText(text)[0]
        // Scrolling fails on nodes outside a scrollable container; that failure is ignored and the
        // click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * Matches only editable nodes, so a field is found by its label without hitting plain text
     * that reads the same.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun settle(done: () -> Boolean) = compose.settleUntil(300, done)

    /** Starts the app, sets up the owner (signed in) and opens Settings. */
    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // On a fresh install the first two editable fields take the new owner PIN and its
        // confirmation, and both get the same digits.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("5829")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("5829")
        click("Set Owner PIN")
        click("Settings")
    }

    /** Answers the document picker the last click opened with [uri]. */
    private fun pick(uri: Uri) {
        val a = shadowOf(activity!!.get())
        // Takes the intent that the picker click recorded; until a result is delivered for it, the
        // picker's callback never runs.
        val started = a.nextStartedActivityForResult
        a.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    private fun order(id: String) = runBlocking {
        // Commits a paid single-line cash order of 9.0 straight through the repository, without
        // the UI.
        repo.commitOrder(
            Order(id, "1", 9.0, System.currentTimeMillis(), paymentMethod = "Cash"),
            listOf(OrderItem(id, "Soup", 9.0, 1)), listOf(Payment(id, "Cash", 9.0)), -1, null, null,
        )
    }

    @Test fun eachDialogOpensAndHealthShowsItsSnapshot() {
        // Runs a health check first so Device Health has a snapshot with storage figures to show.
        HealthMonitor.check(ctx)
        start()
        val dialogs = listOf(
            "Loyalty & Rewards", "Appearance", "Barcode Scanner", "Tax & Tips", "Payment Methods", "Payment Terminal",
            "POS & Ordering", "Setup Receipt", "Printers", "Customer Display", CLOUD_SERVICE_LABEL, "Host Mode",
            "Device Health", "Backup & Restore",
        )
        dialogs.forEach { label ->
            click(label)
            // With the dialog open the label shows at least twice, on its Settings row and as the
            // dialog title; after closing only the row is left, hence exactly one.
            assertTrue(label, compose.onAllNodesWithText(label).fetchSemanticsNodes().size > 1)
            if (label == "Device Health") {
                compose.onNode(hasText("Storage: ", substring = true)).assertExists()
                compose.onNodeWithText("No open incidents").assertExists()
            }
            // Each dialog offers either Cancel or Close, and one matcher covers both.
            compose.onNode(hasText("Cancel") or hasText("Close")).performClick()
            compose.waitForIdle()
            assertEquals(label, 1, compose.onAllNodesWithText(label).fetchSemanticsNodes().size)
        }
    }

    @Test fun hostModeSwitchStartsAndStopsTheServer() {
        start()
        fun hostMode(on: Boolean) {
            click("Host Mode")
            // Limiting the match to toggles inside a dialog keeps the click off any switch on the
            // Settings screen behind it.
            compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
            click("Save")
        }
        // On with a blank PIN is refused: the dialog stays with its message, nothing is saved or started.
        hostMode(true)
        compose.onNodeWithText("Enter a 4-20 digit PIN before enabling Host Mode.").assertExists()
        assertEquals(false, SettingsStore(ctx).load().hostModeEnabled)
        // The shadow application records started services; null here means no start intent was
        // sent.
        assertNull(shadowOf(ctx as Application).nextStartedService)
        field("Host PIN").performTextInput("4321")
        click("Save")
        val started = shadowOf(ctx as Application).nextStartedService
        assertEquals(HostModeService::class.java.name, started.component!!.className)
        // The shadow only records the intent, so the test builds the service from it and runs its
        // start command, which brings up the server on port 8765.
        val service = Robolectric.buildService(HostModeService::class.java, started).create().startCommand(0, 1)
        try {
            assertTrue(URL("http://127.0.0.1:8765/hello").readText().contains("hostName"))
            hostMode(false)
            assertEquals(HostModeService::class.java.name, shadowOf(ctx as Application).nextStoppedService.component!!.className)
        } finally { service.destroy() }
        // After destroy, a request to the same address must fail.
        assertTrue(runCatching { URL("http://127.0.0.1:8765/hello").readText() }.isFailure)
    }

    @Test fun changedSettingIsSavedAndStillThereAfterRestart() {
        start()
        click("Setup Receipt")
        field("Company Name").performTextReplacement("Harbor Grill")
        click("Save")
        // Recreating the activity rebuilds the screen, so the company name checked below has to
        // come back from storage.
        activity!!.recreate()
        click("Settings")
        click("Setup Receipt")
        compose.onNode(hasSetTextAction() and hasText("Harbor Grill")).assertExists()
        assertEquals("Harbor Grill", SettingsStore(ctx).load().companyName)
    }

    @Test fun appearanceChangeReThemesTheApp() {
        start()
        fun corner() = compose.runOnIdle {
            val v = activity!!.get().window.decorView
            // Draws the decor view into a bitmap and reads the pixel 4 px in from the bottom-right
            // corner; with native graphics this is the real themed background, so a theme change
            // shows up as a different value.
            Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(v.width - 4, v.height - 4)
        }
        val before = corner()
        click("Appearance")
        click("Dark")
        click("Save")
        assertNotEquals(before, corner())
    }

    @Test fun languageSwitchShowsTranslatedLabels() {
        start()
        click("Appearance")
        click("中文")
        click("Save")
        // The Appearance row on the Settings screen must now show its Chinese label.
        compose.onNodeWithText("外观").assertExists()
        assertEquals("zh", SettingsStore(ctx).load().uiLanguage)
    }

    @Test fun kitchenStationIsAddedInPrinters() {
        start()
        click("Printers")
        compose.onNodeWithText("No kitchen stations configured yet.").assertExists()
        click("Add Kitchen Station")
        field("Station Name").performTextInput("Bar")
        field("Station Printer").performTextInput("127.0.0.1:9101")
        // The station form and the Printers dialog each show a Save; the test clicks the last one
        // found.
        compose.onAllNodesWithText("Save").onLast().performClick()
        compose.waitForIdle()
        // A station row reads the name, a middle dot, then the printer address.
        compose.onNodeWithText("Bar · 127.0.0.1:9101").assertExists()
        assertEquals(listOf("Bar"), SettingsStore(ctx).load().kitchenStations.map { it.name })
    }

    /**
     * Export and restore run the dialog's pieces on the main thread: the compose test's unconfined
     * dispatcher would resume them, and their toasts, on the IO thread. A valid backup goes through the picker.
     */
    @Test fun exportedBackupValidatesAndRestores() {
        start()
        val act = activity!!.get()
        // Taken from the activity's provider, so this is the same view model the screen uses.
        val vm = ViewModelProvider(act)[PosViewModel::class.java]
        val working = mutableStateOf(true)
        // BEFORE goes into the backup; it is then deleted and AFTER added, so a restore that
        // replaces the data leaves BEFORE back and AFTER gone.
        order("BEFORE")
        val zip = Uri.fromFile(File(ctx.cacheDir, "pos-backup.zip"))
        runBlocking { exportBackupToUri(vm, act, zip, working) }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Backup saved"))
        runBlocking { repo.deletePaidOrder("BEFORE") }
        order("AFTER")
        click("Backup & Restore")
        click("Restore Backup")
        pick(zip)
        settle { compose.onAllNodesWithText("Confirm Restore").fetchSemanticsNodes().isNotEmpty() }
        // The confirmation summarises the backup: the one exported order with its one item.
        compose.onNode(hasText("1 orders, 1 items", substring = true)).assertExists()
        // The restore ends in restartApp's exitProcess: the test stops it there.
        val exits = mutableListOf<Int>()
        // checkPermission does nothing, so installing the manager and other checks pass; checkExit
        // records the status and throws, which unwinds the restore instead of ending the JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exits += status; throw SecurityException("exit") }
        })
        try {
            runBlocking { restoreBackupFromUri(vm, act, zip, working, mutableStateOf(zip), mutableStateOf(null)) }
        } catch (e: SecurityException) {
        } finally {
            // Removed in finally so the manager does not outlive this test.
            System.setSecurityManager(null)
        }
        // Exactly one exit was requested, with status 0.
        assertEquals(listOf(0), exits)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Restore completed：1 orders"))
        runBlocking {
            assertNotNull(repo.getOrder("BEFORE"))
            assertNull(repo.getOrder("AFTER"))
        }
    }

    @Test fun nonBackupFileIsRefusedWithItsMessage() {
        start()
        val act = activity!!.get()
        val text = Uri.fromFile(File(ctx.cacheDir, "notes.txt").apply { writeText("just some notes") })
        val manifest = mutableStateOf<BackupManifest?>(null)
        val pending = mutableStateOf<Uri?>(null)
        // The text file goes straight to validation, without the picker.
        runBlocking { validateBackupUri(ViewModelProvider(act)[PosViewModel::class.java], act, text, mutableStateOf(true), manifest, pending) }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Restore failed：Not a valid zip file"))
        // After a refused file, neither the manifest nor the pending Uri may be set.
        assertNull(manifest.value ?: pending.value)
    }

    @Test fun transactionFolderIsImported() {
        start()
        val dir = File(ctx.cacheDir, "square").apply { mkdirs() }
        // One Square order line: id SQ9, a total of 450 in cents, paid with one cash tender.
        File(dir, "2024-03.ndjson").writeText(
            """{"id":"SQ9","created_at":"2024-03-02T18:00:00Z","total_money":{"amount":450},"tenders":[{"type":"CASH","amount_money":{"amount":450}}]}""",
        )
        click("Backup & Restore")
        click("Import Square Transactions")
        // The picker is answered with the folder itself.
        pick(Uri.fromFile(dir))
        // Waits until the dialog lists the folder's single .ndjson file.
        settle { compose.onAllNodesWithText("1 .ndjson").fetchSemanticsNodes().isNotEmpty() }
        click("Import")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Imported 1, skipped 0, errors 0", ShadowToast.getTextOfLatestToast())
        // 450 cents becomes a total of 4.5.
        assertEquals(4.5, runBlocking { repo.getOrder("SQ9") }!!.total, 1e-9)
    }
}
