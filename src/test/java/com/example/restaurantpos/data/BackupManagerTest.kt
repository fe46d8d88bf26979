/*
 * Checks BackupManager against a real PosRepository in the plain Robolectric Application. Two
 * paths are covered: an export taken at one state, then validated and restored after changes,
 * brings that state back. A file that is not a zip is refused before a safety backup is written.
 * PosDatabase is closed after each test, so the next test opens it again.
 */
package com.example.restaurantpos.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @After fun close() = PosDatabase.close()

    @Test fun exportedBackupValidatesAndRestoresTheStateItWasTakenIn() = runBlocking {
        val repo = PosRepository(ctx)
        val bm = BackupManager(ctx)
        // This table and the company name Saved are the state the export captures.
        repo.addTable("Before", 2, "Indoor")
        repo.saveSettings(repo.loadSettings().copy(companyName = "Saved"))
        val zip = Uri.fromFile(File(ctx.cacheDir, "export.zip"))
        bm.exportBackup(repo, zip).getOrThrow()
        val manifest = bm.validateBackup(zip).getOrThrow()
        assertEquals(ctx.packageName, manifest.appId)
        // The table After and the name Changed come after the export, so both must be gone once
        // the backup is restored.
        repo.addTable("After", 2, "Indoor")
        repo.saveSettings(repo.loadSettings().copy(companyName = "Changed"))
        val restored = bm.restoreBackup(repo, zip).getOrThrow()
        val names = repo.getTables().map { it.name }
        // Passing the names as the message shows the actual table list when the check fails.
        assertTrue(names.toString(), "Before" in names && "After" !in names)
        assertEquals("Saved", repo.loadSettings().companyName)
        // The safety copy taken before restoring is named backup-before-restore-, then eight
        // digits, a dash, six digits and .zip.
        assertTrue(File(restored.safetyBackupPath).name.matches(Regex("backup-before-restore-\\d{8}-\\d{6}\\.zip")))
    }

    @Test fun nonBackupFileIsRefusedBeforeAnythingIsTouched() = runBlocking {
        val repo = PosRepository(ctx)
        val text = File(ctx.cacheDir, "notes.txt").apply { writeText("just some notes") }
        // restoreBackup returns a failed Result rather than throwing, so the message is read from
        // exceptionOrNull.
        val e = BackupManager(ctx).restoreBackup(repo, Uri.fromFile(text)).exceptionOrNull()
        assertTrue(e?.message, e?.message!!.startsWith("Not a valid zip file"))
        // No file with the safety-backup prefix in filesDir shows the restore stopped at the zip
        // check, before a safety copy was written.
        assertTrue(ctx.filesDir.listFiles()!!.none { it.name.startsWith("backup-before-restore-") })
    }
}
