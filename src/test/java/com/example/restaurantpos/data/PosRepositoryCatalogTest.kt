/*
 * Drives PosRepository against its real database under Robolectric, one test per catalog area:
 * menu items, categories, modifier groups, tables and sections, users and PINs, customers and
 * coupons, the upgrade of older database files, and settings. Every test reads back what it wrote
 * through the repository's own queries, so each assertion covers both the write and the lookup.
 * The suspend calls run inside runBlocking, and the database is closed after each test. The
 * upgrade test shows that the first call after a close opens the database again.
 */
package com.example.restaurantpos.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Menu, categories, modifier groups, tables, users, customers, coupons and settings through PosRepository on a real PosDatabase. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosRepositoryCatalogTest {
    /**
     * JUnit makes a new instance for each test, so each test builds its own repository on the
     * application context.
     */
    private val repo = PosRepository(ApplicationProvider.getApplicationContext<Context>())

    @After fun close() = repo.closeDatabase()

    @Test fun menuItemsAddEditAvailabilityPublishBarcodeDelete() = runBlocking {
        // The item starts with barcode 123 and a stock of 5.
        repo.upsertMenuItem(MenuItem("x1", "Soup", 4.25, "Starters", barcode = "123", stock = 5))
        // The barcode is looked up with spaces around it and still matches, so the lookup trims
        // its input.
        assertEquals(4.25, repo.findItemByBarcode(" 123 ")!!.price, 0.0)
        // Upserting the same id replaces the row, so the price read next is 5.10, not 4.25.
        repo.upsertMenuItem(MenuItem("x1", "Soup", 5.10, "Starters", barcode = "123"))
        assertEquals(5.10, repo.getMenu().single { it.id == "x1" }.price, 0.0)
        repo.setMenuItemAvailable("x1", false)
        repo.setMenuItemPublished("x1", false)
        // Availability and online publishing are separate flags, and both read back false on the
        // item found by name.
        val soup = repo.findMenuItemByName("Soup")!!
        assertFalse(soup.available); assertFalse(soup.publishOnline)
        repo.deleteMenuItem("x1")
        // Once the item is deleted, its barcode no longer finds anything.
        assertNull(repo.findItemByBarcode("123"))
    }

    @Test fun categoriesAddRenameReorderDeleteMovingItems() = runBlocking {
        repo.addCategory("Soups")
        // A new category is appended after the existing ones.
        assertEquals("Soups", repo.getCategories().last())
        assertTrue(repo.renameCategory("Soups", "Broths"))
        // Renaming onto a name already in use, here Mains, is refused with false.
        assertFalse(repo.renameCategory("Broths", "Mains"))
        repo.upsertMenuItem(MenuItem("b1", "Pho", 9.0, "Broths"))
        // The order is given as the full list of names; Broths, placed first, reads back first.
        repo.setCategoryOrder(listOf("Broths", "Mains", "Starters", "Drinks", "Desserts"))
        assertEquals("Broths", repo.getCategories().first())
        // With an item still in Broths and no target category, the delete is refused; naming Mains
        // moves the item there and removes Broths.
        assertFalse(repo.deleteCategory("Broths", null))
        assertTrue(repo.deleteCategory("Broths", "Mains"))
        assertEquals("Mains", repo.getMenu().single { it.id == "b1" }.category)
        assertFalse("Broths" in repo.getCategories())
    }

    @Test fun modifierGroupsOptionsAndItemLinks() = runBlocking {
        repo.upsertModifierGroup(ModifierGroup("g1", "Spice", 1, 1, true))
        repo.upsertModifierOption(ModifierOption("o1", "g1", "Hot", 0.5))
        // x9 is never added as a menu item; the link is stored and read back by its id alone.
        repo.setItemModifierGroups("x9", listOf("g1"))
        assertEquals(listOf("g1"), repo.getModifierGroupIdsForItem("x9"))
        assertEquals("Spice", repo.getModifierGroupsForItem("x9").single().name)
        assertEquals(0.5, repo.getModifierOptions("g1").single().priceDelta, 0.0)
        repo.deleteModifierOption("o1")
        assertTrue(repo.getModifierOptions("g1").isEmpty())
        // Deleting the group also drops it from the items linked to it.
        repo.deleteModifierGroup("g1")
        assertTrue(repo.getModifierGroupsForItem("x9").isEmpty())
    }

    @Test fun tablesAndSections() = runBlocking {
        repo.addSection("Roof")
        repo.addTable("R1", 6, "Roof")
        // The enum status reads back as the string occupied. The edit on the next line keeps that
        // status while renaming R1 to R2 and raising the seats from 6 to 8.
        repo.setTableStatus("R1", TableStatus.OCCUPIED)
        repo.editTable("R1", "R2", 8, "Roof")
        assertEquals(RestaurantTable("R2", 8, "occupied", "Roof"), repo.getTables().single { it.section == "Roof" })
        // A section that still holds a table cannot be deleted.
        assertFalse(repo.deleteSection("Roof"))
        // Renaming a section moves its tables to the new name.
        repo.renameSection("Roof", "Terrace")
        assertEquals("Terrace", repo.getTables().single { it.name == "R2" }.section)
        repo.removeTable("R2")
        assertTrue(repo.deleteSection("Terrace"))
        assertFalse("Terrace" in repo.getSections())
    }

    @Test fun usersFirstOwnerPinLoginRolesSupervisorDelete() = runBlocking {
        // The test relies on starting with no users at all.
        assertFalse(repo.hasUsers())
        assertTrue(repo.addUser(MASTER_USERNAME, "1111", Role.OWNER, ""))
        // Adding the first user flips the usersExist flow without a reload.
        assertTrue(repo.usersExist.value)
        assertTrue(repo.addUser("ann", "2222", Role.MANAGER, "Ann"))
        // PINs must be unique: bob's 2222 is refused because ann already has it.
        assertFalse(repo.addUser("bob", "2222", Role.MANAGER, "Bob"))
        // The stored pinHash differs from the PIN typed in.
        assertNotEquals("2222", repo.getUser("ann")!!.pinHash)
        assertEquals("ann", repo.loginByPin("2222")!!.username)
        // Changing to a PIN that another user holds is refused, just like adding one.
        assertFalse(repo.changePin("ann", "1111"))
        assertTrue(repo.changePin("ann", "3333"))
        // After the change, the old PIN no longer logs anyone in.
        assertNull(repo.loginByPin("2222"))
        assertTrue(repo.authenticateSupervisor("3333"))
        // With the same PIN, the last Role value fails the supervisor check that MANAGER passed.
        repo.updateUserRole("ann", Role.values().last())
        assertFalse(repo.authenticateSupervisor("3333"))
        // The master user cannot be deleted, so it is the only user left at the end.
        assertFalse(repo.deleteUser(MASTER_USERNAME))
        assertTrue(repo.deleteUser("ann"))
        assertEquals(listOf(MASTER_USERNAME), repo.getUsers().map { it.username })
    }

    @Test fun customersLoyaltyAndCoupons() = runBlocking {
        repo.saveCustomer(Customer("(555) 010-2000", "Kim", "1 Main St"))
        // The phone was saved with brackets, a space and a dash, but it is found by its digits
        // alone.
        assertEquals("Kim", repo.getCustomer("5550102000")!!.name)
        // The dashed phone matches the same customer. The result carries 1 and the 10 and 2500
        // passed in, with 10 being the points read below.
        val c = repo.applyCustomerLoyalty("555-010-2000", 10, 0, 2500, "", "")
        assertEquals(Customer("5550102000", "Kim", "1 Main St", 1, 10, 2500), c)
        // Saving the customer again with a new name keeps the 10 loyalty points.
        repo.saveCustomer(Customer("5550102000", "Kim Lee", "1 Main St"))
        assertEquals(10, repo.getCustomer("5550102000")!!.points)
        repo.updateCustomerPoints("5550102000", 4)
        assertEquals(4, repo.getCustomers(10).single().points)
        repo.deleteCustomer("5550102000")
        assertNull(repo.getCustomer("5550102000"))

        repo.upsertCoupon(Coupon("SAVE10", "percent", 10.0))
        // The coupon code is trimmed on lookup, like the barcode.
        assertEquals(10.0, repo.findCoupon(" SAVE10 ")!!.value, 0.0)
        repo.deleteCoupon("SAVE10")
        assertNull(repo.findCoupon("SAVE10"))
    }

    @Test fun legacyRealMoneyColumnsMigrateToCents() = runBlocking {
        // The database is closed first so the file can be deleted and rewritten by hand.
        repo.closeDatabase()
        // mkdirs lets the raw open create the file even if the databases directory is absent.
        val file = repo.context.getDatabasePath(PosDatabase.DATABASE_NAME).apply { parentFile!!.mkdirs(); delete() }
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // A hand-made older menu table stores prices as REAL dollars and has an extra column
            // the repository does not write.
            execSQL("CREATE TABLE menu_items (id TEXT PRIMARY KEY, name TEXT, price REAL, category TEXT, legacy_note TEXT DEFAULT 'x')")
            execSQL("INSERT INTO menu_items (id, name, price, category) VALUES ('L1', 'Old', 4.35, 'Mains')")
            // The file's user_version, set to 31, decides which upgrade steps run when the
            // repository next opens it.
            version = 31; close()
        }
        // 4.35 survives the move of money columns to cents exactly, and the failure flag stays
        // false.
        assertEquals(4.35, repo.getMenu().single().price, 0.0)
        assertFalse(PosDatabase.moneyMigrationFailed)
        // Writing through the upgraded table works, even with the leftover column, and reads back
        // 5.0.
        repo.upsertMenuItem(repo.getMenu().single().copy(price = 5.0))
        assertEquals(5.0, repo.findMenuItemByName("Old")!!.price, 0.0)
        // A version 1 file: the upgrade adds tables and categories, and a line table without a
        // foreign key keeps its dollars through both rebuilds.
        repo.closeDatabase()
        file.delete()
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE menu_items (id TEXT PRIMARY KEY, name TEXT, price REAL, category TEXT)")
            execSQL("CREATE TABLE orders (id TEXT PRIMARY KEY, table_name TEXT, total REAL, created_at INTEGER, paid INTEGER DEFAULT 1)")
            execSQL("CREATE TABLE order_items (line_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, item_name TEXT, price REAL, qty INTEGER)")
            execSQL("INSERT INTO orders VALUES ('V1', '1', 9.0, 1, 1)")
            execSQL("INSERT INTO order_items (order_id, item_name, price, qty) VALUES ('V1', 'Pho', 4.5, 2)")
            version = 1; close()
        }
        assertEquals(4.5, repo.getItemsForOrder("V1").single().price, 0.0)
        assertEquals(9.0, repo.getOrder("V1")!!.total, 0.0)
        assertTrue(repo.getTables().isNotEmpty() && repo.getCategories().isNotEmpty())
    }

    @Test fun settingsSavedAndLoaded() {
        // saveSettings returns true, and the copy changes only the company name.
        assertTrue(repo.saveSettings(repo.loadSettings().copy(companyName = "Cafe 9")))
        // A second repository on the same context reads the saved name, so settings persist beyond
        // one instance.
        assertEquals("Cafe 9", PosRepository(repo.context).loadSettings().companyName)
        assertEquals("Cafe 9", repo.snapshotSettings().companyName)
    }
}
