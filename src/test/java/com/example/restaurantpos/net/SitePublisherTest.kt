/*
 * Publishes the menu from a PosViewModel built by the factory to a StorefrontStub, then reads back
 * what the stub recorded on /api/agent/menu. The request must carry the company name, all items
 * except the one with publishOnline = false, and a photo for the item that has one. It then
 * switches to a key the stub rejects. The view model's publishStatus must show the refusal, and
 * the stub's record must still hold only the first publish.
 */
package com.example.restaurantpos.net

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.ui.PosViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SitePublisherTest {
    @Test fun publishSendsPublishedItemsWithPhotosAndWrongKeyIsShown() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val repo = PosRepository(ctx)
        val photo = File(ctx.cacheDir, "p.png")
        // A real 1600×900 PNG on disk, so the publisher has an actual image file to read and
        // encode for the Dumplings item.
        photo.outputStream().use { Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        repo.upsertMenuItem(MenuItem("1", "Dumplings", 8.5, "Mains", imagePath = photo.path))
        repo.upsertMenuItem(MenuItem("2", "Secret", 1.0, "Mains", publishOnline = false))
        repo.upsertMenuItem(MenuItem("3", "Tea", 2.0, "Drinks"))
        // The stub's default key is "testkey", matching sitePublishKey, so the first publish is
        // accepted.
        StorefrontStub().use { site ->
            repo.saveSettings(PosSettings(companyName = "Lotus", siteUrl = site.url, sitePublishKey = "testkey"))
            val vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)
            assertTrue(vm.publishMenuToSite().ok)
            val sent = site.received("/api/agent/menu").getJSONObject(0)
            assertEquals("Lotus", sent.getJSONObject("store").getString("name"))
            // Items are nested per category in the request; this flattens every category's items
            // array into one list.
            val items = (0 until sent.getJSONArray("categories").length()).flatMap { c ->
                sent.getJSONArray("categories").getJSONObject(c).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            }
            val names = items.map { it.getString("name") }
            assertTrue(names.containsAll(listOf("Dumplings", "Tea")) && "Secret" !in names)
            // The photo arrives as a non-empty base64 string under image_jpeg_b64.
            assertTrue(items.first { it.getString("name") == "Dumplings" }.getString("image_jpeg_b64").isNotEmpty())

            vm.saveSettings(vm.settings.value.copy(sitePublishKey = "wrong"))
            vm.publishMenuToSite()
            assertEquals("✗ bad agent key", vm.publishStatus.value)
            // The rejected publish adds nothing to the stub's record for the route.
            assertEquals(1, site.received("/api/agent/menu").length())
        }
        repo.closeDatabase()
    }
}
