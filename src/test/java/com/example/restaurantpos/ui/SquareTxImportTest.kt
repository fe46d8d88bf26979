/*
 * Runs the Square transaction import with a real repository over a folder of .ndjson files, then
 * checks the stored order, its items, payment and tip, and that a second run imports nothing new.
 * The import runs on the IO dispatcher while the test thread keeps the Robolectric main looper
 * moving. The file names passed to the progress callback are checked on each run.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.data.PosRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** A folder of Square .ndjson order files is imported; a second run skips what is there. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SquareTxImportTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The repository is built directly on a plain Application, and its database is closed after
     * each test.
     */
    private val repo = PosRepository(ctx)

    @After fun close() = repo.closeDatabase()

    private fun import(folder: Uri): Triple<Int, Int, Int> {
        val progress = mutableListOf<String>()
        val job = GlobalScope.async(Dispatchers.IO) {
            importSquareTxFiles(ctx, repo, listSquareTxFiles(ctx, folder)) { _, _, _, _, name -> progress += name }
        }
        // The main looper is paused under Robolectric; idling it while the job runs, and once more
        // after, lets anything the import posts there run before progress is read.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        shadowOf(Looper.getMainLooper()).idle()
        // Only the two .ndjson files are reported, in name order; notes.txt is left out.
        assertEquals(listOf("2024-01.ndjson", "2024-02.ndjson"), progress)
        return runBlocking { job.await() }
    }

    @Test fun importsFolderAndSkipsDuplicates() {
        val dir = File(ctx.cacheDir, "square").apply { mkdirs() }
        // The SQ1 record is followed by a second line that is not JSON.
        File(dir, "2024-01.ndjson").writeText(
            """{"id":"SQ1","created_at":"2024-01-05T12:00:00Z","total_money":{"amount":1250},""" +
                """"line_items":[{"name":"Wings","quantity":"2","base_price_money":{"amount":625}}],""" +
                """"tenders":[{"type":"CARD","amount_money":{"amount":1250},"tip_money":{"amount":200}}]}""" + "\nnot json\n"
        )
        File(dir, "2024-02.ndjson").writeText("""{"id":"SQ2","created_at":"2024-02-01T09:30:00Z","total_money":{"amount":300},"tenders":[{"type":"CASH","amount_money":{"amount":300}}]}""")
        File(dir, "notes.txt").writeText("skip me")
        assertEquals(Triple(2, 2, 1), import(Uri.fromFile(dir)))
        val o = runBlocking { repo.getOrder("SQ1") }!!
        // Amounts are in cents: 1250 becomes 12.5, and the tip of 200 becomes 2.0.
        assertEquals(12.5, o.total, 1e-9)
        // 2024-01-05T12:00:00Z in epoch milliseconds.
        assertEquals(1704456000000L, o.createdAt)
        // The CARD tender becomes Credit Card, and the quantity string "2" becomes 2.
        assertEquals("Credit Card", o.paymentMethod)
        runBlocking {
            assertEquals(listOf("Wings" to 2), repo.getItemsForOrder("SQ1").map { it.itemName to it.qty })
            assertEquals(2.0, repo.getPayments("SQ1").single().tip, 1e-9)
        }
        // Both ids already exist, so the first count drops from 2 to 0 while the other two stay
        // the same.
        assertEquals(Triple(0, 2, 1), import(Uri.fromFile(dir)))
    }
}
