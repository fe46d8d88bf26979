/*
 * Drives the running app through its Menu and Floor screens in Robolectric, from first-owner setup
 * onward, and checks each on-screen edit against what the repository then holds. start opens
 * MainActivity, sets the owner PIN, picks a rail entry and hands the activity to the test body.
 * The test then clicks and types through the helpers and waits with settle until a repository read
 * through r agrees. Fields are found by their position among all editable nodes, so each index
 * depends on the form that is open. Rows written straight to the repository reach the screen only
 * after MenuRefresh or TablesRefresh is bumped.
 */
package com.example.restaurantpos.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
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
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.MainActivity
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.net.StorefrontStub
import com.example.restaurantpos.service.MenuRefresh
import com.example.restaurantpos.service.OnlineOrderService
import com.example.restaurantpos.service.TablesRefresh
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The Menu and Floor jobs from the start: owner set up, the screen opened from the rail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h900dp-land-mdpi")
class MenuFloorScreenTest {
    /**
     * An empty rule hosts no content of its own; it finds the composition of the activity that
     * start builds.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built on first use, inside a test, from the same application context the activity runs
     * under.
     */
    private val repo by lazy { PosRepository(ctx) }

    /**
     * Runs whatever is still queued on the main looper after each test, so posted work does not
     * spill into the next one.
     */
    @After fun idle() { shadowOf(Looper.getMainLooper()).idle() }

    private fun settle(done: () -> Boolean) = compose.settleUntil(250, done)

    /**
     * Runs a suspend repository call and blocks until it returns, so a condition inside settle can
     * read the database in one expression, as in r { getMenu() }.
     */
    private fun <T> r(block: suspend PosRepository.() -> T): T = runBlocking { repo.block() }
    /**
     * Takes the last match, so a label shown twice, such as Delete on a card and Delete on its
     * confirm dialog, picks one node instead of failing as ambiguous.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()
    /** The node labelled [text] in the open dialog, not a same-named one in the list behind it. */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * The index counts every editable node on screen in tree order, so field(3, "12") in the item
     * form skips the third field and leaves it unchanged.
     */
    private fun field(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)
    /**
     * Only checks whether a node exists, with no assertion, so it can serve as a condition that
     * becomes true later; the text has to match in full.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** A button labelled [label] on the card that shows [name]. */
    private fun onCard(name: String, label: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(hasAnyChild(hasText(name))))

    /**
     * Every test starts here; the controller is closed by use once body returns or throws.
     */
    private fun start(route: String, body: (Activity) -> Unit) =
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("5829")
            // The same PIN goes into the first two fields before the owner is set.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("5829")
            compose.onNodeWithText("Set Owner PIN").performClick()
            // Waits for the screen that follows setup, so the rail entry exists before it is
            // looked up.
            compose.waitForIdle()
            // Takes the first node labelled with the route and scrolls to it first, since the rail
            // may not show it at this screen size.
            compose.onAllNodesWithText(route)[0].performScrollTo().performClick()
            compose.waitForIdle()
            body(c.get())
        }

    /**
     * Reads the whole menu again on each call and returns null when no item has that exact name,
     * which is how the delete below is confirmed.
     */
    private fun item(name: String) = r { getMenu() }.firstOrNull { it.name == name }

    @Test fun itemAddEditHidePublishDelete() = start("Menu") {
        click("Add Item")
        // Fields 0, 1 and 3 take the name, the price and the stock, as the read-back below shows.
        field(0, "Zed Noodle"); field(1, "8.25"); field(3, "12")
        click("Save")
        settle { item("Zed Noodle") != null }
        // Stock is turned into a Double so both values sit in one list and compare with equals.
        assertEquals(listOf(8.25, 12.0), item("Zed Noodle")!!.let { listOf(it.price, it.stock.toDouble()) })
        // The menu is a lazy list, so the new card has to be scrolled into view before onCard can
        // find its buttons.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Zed Noodle"))
        onCard("Zed Noodle", "Edit").performClick()
        field(1, "9.5")
        click("Save")
        settle { item("Zed Noodle")?.price == 9.5 }
        // The green-circle button switches availability; a single tap leaves the item unavailable.
        onCard("Zed Noodle", "🟢").performClick()
        settle { item("Zed Noodle")?.available == false }
        // The globe button switches publishOnline off in the same way.
        onCard("Zed Noodle", "🌐").performClick()
        settle { item("Zed Noodle")?.publishOnline == false }
        onCard("Zed Noodle", "Delete").performClick()
        // The second Delete is the confirm button; click takes the last match.
        click("Delete")
        settle { item("Zed Noodle") == null }
        // An item written elsewhere shows once MenuRefresh is raised.
        r { upsertMenuItem(MenuItem("rx", "Remote Tea", 1.0, "Drinks")) }
        MenuRefresh.bump()
        // The condition turns true only when scrolling to the new row does not throw.
        settle { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Remote Tea")); true }
    }

    @Test fun categoryAddRenameReorderDelete() = start("Menu") {
        click("Categories")
        // Field 0 is the box for a new category name.
        field(0, "Soups"); click("Add")
        settle { "Soups" in r { getCategories() } && shown("Soups") }
        onCard("Soups", "Rename").performClick()
        // The rename box is field 1, because the add box stays at index 0.
        field(1, "Broths"); click("Save")
        settle { r { getCategories() }.let { "Broths" in it && "Soups" !in it } && shown("Broths") }
        val before = r { getCategories() }
        // The up arrow moves the category one place earlier in the stored order. For example, if
        // it was at index 4 the test expects 3, so it must not already be first.
        onCard("Broths", "↑").performClick()
        val i = before.indexOf("Broths")
        settle { r { getCategories() }.indexOf("Broths") == i - 1 }
        // An empty category goes at once; one with items moves them to the category picked.
        onCard("Broths", "Delete").performClick()
        // An empty category gets this plain confirmation without a target picker.
        settle { shown("The category will be removed. This cannot be undone.") }
        inDialog("Delete")
        // The dialog closes after the delete returns; a Delete tapped before that would be closed with it.
        settle { "Broths" !in r { getCategories() } && !shown("The category will be removed. This cannot be undone.") }
        onCard("Desserts", "Delete").performClick()
        // Desserts holds items, so its dialog asks where they should go before it deletes.
        settle { compose.onAllNodes(hasText("are in this category", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Both taps are limited to the dialog so that the Drinks category and the Delete button
        // behind it are not hit.
        inDialog("Drinks"); inDialog("Delete")
        settle { "Desserts" !in r { getCategories() } }
        settle { shown("6 dish(es)") } // Drinks counts the two moved items at once
        // Cheesecake is one of the moved items and now reads back under the chosen category.
        assertEquals("Drinks", item("Cheesecake")!!.category)
    }

    @Test fun modifierGroupWithOptionsOnItem() = start("Menu") {
        click("Manage Groups"); click("+ New Group")
        // Field 0 names the group; fields 3 and 4 take the new option's name and price delta, and
        // Add puts the option in the draft.
        field(0, "Size")
        field(3, "Large"); field(4, "1.5"); click("Add")
        // Nothing is stored before Save Group: the repository still has no groups while the draft
        // line shows "Large  +$1.50".
        settle { r { getModifierGroups() }.isEmpty() && shown("Large  +$1.50") }
        click("Save Group")
        settle { r { getModifierGroups() }.any { it.name == "Size" } }
        click("Close")
        // Waits for the group manager to close so that the item editor can be reached.
        settle { !shown("+ New Group") }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cola"))
        onCard("Cola", "Edit").performClick()
        settle { shown("Size") }
        // The last Size node is the group's entry in the item editor; ticking it and saving links
        // the group to the item.
        compose.onAllNodesWithText("Size").onLast().performScrollTo().performClick(); click("Save")
        // d1 is the item id expected for Cola, the card that was just edited.
        settle { r { getModifierGroupsForItem("d1") }.map { it.name } == listOf("Size") }
        // single() also fails if Save Group stored more than one group.
        val g = r { getModifierGroups() }.single()
        assertEquals(listOf("Large" to 1.5), r { getModifierOptions(g.id) }.map { it.name to it.priceDelta })
    }

    @Test fun importMenuJsonFile() = start("Menu") { activity ->
        val file = File(ctx.filesDir, "menu.json").apply {
            // The file has two items, one with a price given as text and one with an empty name.
            // The preview counts only one, so the nameless entry is left out; the group g1 comes
            // in with it.
            writeText("""{"v":1,"categories":[{"name":"Noodles","items":[
                {"id":"n1","name":"Ramen","price":"9.5","modifier_group_ids":["g1"]},{"name":"","price":1}]}],
                "modifier_groups":[{"id":"g1","name":"Spice","options":[{"id":"o1","name":"Hot","priceDelta":0.5}]}]}""")
        }
        click("Import Menu")
        // Import Menu starts an activity for a result; the shadow records that request so the test
        // can answer it.
        val req = shadowOf(activity).nextStartedActivityForResult
        // Answers as a document picker would, with OK and a file Uri pointing at the JSON just
        // written.
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle { shown("Import") && shown("1 items (1 new, 0 updated), 1 Modifier Groups") }
        // The exact match skips "Import Menu", and the last node is the preview's confirm button.
        click("Import")
        settle { item("Ramen") != null }
        assertEquals("Noodles", item("Ramen")!!.category)
        assertTrue("Noodles" in r { getCategories() })
        // The item keeps the file's ids, so n1 is linked to the group stored under g1.
        assertEquals(listOf("Spice"), r { getModifierGroupsForItem("n1") }.map { it.name })
        assertEquals(listOf("Hot"), r { getModifierOptions("g1") }.map { it.name })
    }

    /**
     * The storefront stub is closed when the block ends.
     */
    @Test fun siteSettingsLinkTheStorefront() = StorefrontStub().use { site ->
        start("Menu") {
            // Puts an order for customer Ann on the stub before the POS is linked; it is expected
            // on the Tickets screen later.
            site.call("POST", "/stub/pending", """{"no":"W1","customer":"Ann","phone":"5550100","items":[{"name":"Tea","qty":2,"price":2,"amount":4}],"subtotal":4,"total":4}""")
            click("Site Settings")
            // Field 0 takes the stub's address and field 1 the agent key.
            field(0, site.url); field(1, "testkey")
            // Switches on the second toggle inside the dialog; after Save the service start is
            // expected.
            compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performClick()
            click("Save")
            // Robolectric records startService instead of running it, so the test reads the
            // recorded intent and runs the service itself.
            val started = shadowOf(ctx as Application).nextStartedService
            assertEquals(OnlineOrderService::class.java.name, started.component!!.className)
            // Creates the service from that intent and delivers one start command with flags 0 and
            // start id 1.
            val service = Robolectric.buildService(OnlineOrderService::class.java, started).create().startCommand(0, 1)
            try {
                settle { site.received("/api/agent/status") != null }
                click("Publish")
                // Publish sends the menu to the stub's menu endpoint.
                settle { site.received("/api/agent/menu") != null }
                // The first Tickets node is the rail entry.
                compose.onAllNodesWithText("Tickets")[0].performClick()
                settle { shown("Customer Ann · Phone 5550100") }
                // A wrong key: the service's next round shows the site's refusal in Site Settings.
                compose.onAllNodesWithText("Menu")[0].performClick()
                click("Site Settings"); field(1, "wrong"); click("Save")
                click("Site Settings")
                // Uses a longer wait argument because the refusal only shows after the service
                // runs another round.
                compose.settleUntil(800) { shown("bad agent key") }
            } finally { service.destroy() }
        }
    }

    /**
     * Reads all tables again on each call and returns null when none has that name.
     */
    private fun table(name: String) = r { getTables() }.firstOrNull { it.name == name }

    @Test fun tablesAddEditRemove() = start("Floor") {
        click("+ Table")
        // Field 0 is the table name and field 1 the seat count; tapping Patio selects the section.
        field(0, "T9"); field(1, "6"); click("Patio"); click("Save")
        settle { table("T9")?.let { it.seats == 6 && it.section == "Patio" } == true }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("T9", substring = true))
        // A table row starts with its name followed by " · "; tapping it opens that table's
        // actions.
        compose.onNodeWithText("T9 · ", substring = true).performClick()
        click("Edit")
        field(0, "T10"); field(1, "8"); click("Save")
        // A rename edits the same table: T10 has 8 seats and no T9 remains.
        settle { table("T10")?.seats == 8 && table("T9") == null }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("T10", substring = true))
        compose.onNodeWithText("T10 · ", substring = true).performClick()
        click("Remove")
        settle { table("T10") == null }
        // A table written elsewhere shows once TablesRefresh is raised.
        r { addTable("R1", 2, "Bar") }
        TablesRefresh.bump()
        // As with the menu, the condition is true once scrolling to R1 succeeds.
        settle { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("R1", substring = true)); true }
    }

    @Test fun sectionsAddRenameDelete() = start("Floor") {
        click("New section")
        field(0, "Roof"); click("Save")
        settle { "Roof" in r { getSections() } }
        // Section headers stand in list order: (sections + those of the tables) as the screen shows them.
        fun at(name: String) = (r { getSections() } + r { getTables() }.map { it.section }).distinct().indexOf(name)
        // Each section header has its own Rename and Delete buttons, so the index from at() picks
        // the header for Roof.
        compose.onAllNodesWithText("Rename section")[at("Roof")].performClick()
        field(0, "Terrace"); click("Save")
        settle { r { getSections() }.let { "Terrace" in it && "Roof" !in it } }
        // The renamed section keeps the same place, so at("Terrace") finds the same header.
        compose.onAllNodesWithText("Delete")[at("Terrace")].performClick()
        settle { "Terrace" !in r { getSections() } }
    }

    @Test fun transferAndMergeTables() = start("Floor") {
        // Builds a second view model through the factory on the test's repository; its tickets
        // change the tables but the screen only shows them after the bump below.
        val vm = PosViewModelFactory(repo, com.example.restaurantpos.data.BackupManager(ctx)).create(PosViewModel::class.java)
        listOf("1", "2").forEach { t ->
            vm.startOrder("Dine In"); vm.setTable(t); vm.addToCart(MenuItem("s1", "Garlic Bread", 4.5, "Starters")); vm.openTicket()
            // Opening a dine-in ticket marks its table as occupied.
            settle { table(t)?.status == "occupied" }
        }
        TablesRefresh.bump()
        // A row reads as name, seats and status separated by " · ".
        settle { shown("1 · 2 seats · occupied") }
        // The transfer picker lists free tables as "3 · free"; after the move, table 1 is free and
        // table 3 is occupied.
        click("1 · 2 seats · occupied"); click("Transfer Table"); click("3 · free")
        settle { table("1")?.status == "free" && table("3")?.status == "occupied" }
        // Merging table 3 into table 2 puts every open ticket on table 2.
        compose.onNodeWithText("3 · 2 seats · occupied").performClick(); click("Merge Tables"); click("2 · occupied")
        settle { r { getOpenTickets() }.map { it.table }.distinct() == listOf("2") }
        // Table 3 is expected to be no longer occupied after the merge.
        assertFalse(table("3")?.status == "occupied")
    }
}
