package com.example.restaurantpos.net

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SitePublisherTest {
    @Test fun publishSendsPublishedItemsWithPhotosAndWrongKeyIsRefused() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val photo = File(ctx.cacheDir, "p.png")
        photo.outputStream().use { Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val menu = listOf(
            MenuItem("1", "Dumplings", 8.5, "Mains", imagePath = photo.path),
            MenuItem("2", "Secret", 1.0, "Mains", publishOnline = false),
            MenuItem("3", "Tea", 2.0, "Drinks"))
        val s = PosSettings(companyName = "Lotus")
        StorefrontStub().use { site ->
            val payload = SitePublisher.payload(menu, listOf("Drinks", "Mains"), s, "test")
            assertTrue(SitePublisher.publish(site.url, "testkey", payload).ok)
            val sent = site.received("/api/agent/menu").getJSONObject(0)
            assertEquals("Lotus", sent.getJSONObject("store").getString("name"))
            val cats = sent.getJSONArray("categories")
            assertEquals("Drinks", cats.getJSONObject(0).getString("name"))
            val mains = cats.getJSONObject(1).getJSONArray("items")
            assertEquals(1, mains.length())
            assertEquals("Dumplings", mains.getJSONObject(0).getString("name"))
            assertTrue(mains.getJSONObject(0).getString("image_jpeg_b64").isNotEmpty())

            val refused = SitePublisher.publish(site.url, "wrong", payload)
            assertFalse(refused.ok)
            assertEquals("bad agent key", refused.message)
            assertEquals("bad agent key", OnlineOrderClient.takePending(site.url, "wrong").error)
            assertEquals(1, site.received("/api/agent/menu").length())
        }
    }
}
