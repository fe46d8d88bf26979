/*
 * Runs the app's cloud and update code against local server processes that StandIn launches from
 * Java files under stubs/. The code reaches them through the pos.cloud.url and pos.update.url
 * system properties. CloudServiceTest starts one CloudSupport server per test instance, so each
 * test method gets a fresh process on a new port. The device binding is cleared before each test,
 * and the process is stopped and the property cleared afterwards. Tests queue commands or read
 * back what the server recorded through its /stub/ paths. The update tests each run their own
 * UpdateServer over a directory in the cache dir.
 */
package com.example.restaurantpos.data

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosViewModelFactory
import androidx.compose.runtime.mutableStateOf
import com.example.restaurantpos.ui.PosViewModel
import com.example.restaurantpos.ui.checkForAppUpdate
import com.example.restaurantpos.ui.checkForUpdate
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts a stand-in from stubs/ as its own process on a free loopback port. */
class StandIn(file: String, vararg args: String, onLine: (String) -> Unit = {}) : AutoCloseable {
    // Binding port 0 lets the OS pick a free port; the socket is closed at once and only the
    // number is kept for the child to bind.
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    // Runs the current JVM's java launcher on a single source file. The token PORT in each
    // argument is replaced by the chosen port.
    private val process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "stubs/$file") + args.map { it.replace("PORT", "$port") })
        .redirectErrorStream(true).start()

    init {
        val out = process.inputStream.bufferedReader()
        while (true) { val line = out.readLine() ?: error("stand-in $file did not start"); if ("127.0.0.1" in line) break }
        // Later lines go to onLine on a daemon thread, which keeps the pipe drained without
        // holding the JVM open.
        Thread { out.forEachLine(onLine) }.apply { isDaemon = true }.start()
    }

    // A body turns the call into a POST with that body, otherwise it is a GET. The response text
    // is returned, and HttpURLConnection throws when the server answers with an error status.
    fun call(path: String, body: String? = null): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    // Waiting for the process to exit frees its port before the next test starts another one.
    override fun close() { process.destroy(); process.waitFor() }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A field initializer, so the server is up and the property set before any test or Before
     * method runs.
     */
    private val cloud = StandIn("CloudSupport.java", "PORT").also { System.setProperty("pos.cloud.url", it.url) }

    @Before fun unbound() = DeviceTokenStore.clear(ctx)
    @After fun stop() { cloud.close(); System.clearProperty("pos.cloud.url"); PosDatabase.close() }

    @Test fun databaseBackupIsUploadedAndRestoredFromTheCloud() = runBlocking {
        val repo = PosRepository(ctx)
        repo.addTable("Before", 2, "Indoor")
        // uploadNow sends a backup of the current database; lastUploadedText being set shows the
        // upload was recorded.
        CloudDbBackup.uploadNow(ctx, repo).getOrThrow()
        assertNotNull(CloudDbBackup.lastUploadedText(ctx))
        repo.addTable("After", 2, "Indoor")
        // downloadLatest gives a local Uri that restoreBackup takes like a manual export.
        val uri = CloudDbBackup.downloadLatest(ctx).getOrThrow()
        BackupManager(ctx).restoreBackup(repo, uri).getOrThrow()
        val names = repo.getTables().map { it.name }
        assertTrue(names.toString(), "Before" in names && "After" !in names)
    }

    @Test fun queuedCommandsAreAppliedAndAckedUnknownOneRefused() = runBlocking {
        cloud.call("/stub/cmd", """{"cmd":"set_setting","args":{"key":"companyName","value":"Remote Cafe"}}""")
        cloud.call("/stub/cmd", """{"cmd":"upsert_user","args":{"username":"amy","pinHash":"${Security.hash("4321")}","role":"manager"}}""")
        // An unknown command, queued third, so it gets the third id.
        cloud.call("/stub/cmd", """{"cmd":"reboot"}""")
        // The assertions follow at once, so constructing the poller must fetch, apply and
        // acknowledge the queue before it returns.
        CloudCommandPoller(ctx)
        assertEquals("Remote Cafe", SettingsStore(ctx).load().companyName)
        assertEquals(Role.MANAGER, PosRepository(ctx).loginByPin("4321")?.role)
        val acks = org.json.JSONObject(cloud.call("/stub/acks"))
        // The server numbers queued commands c1, c2, c3 in order: the setting and the user are
        // acknowledged ok, and reboot is not.
        assertEquals(listOf(true, true, false), listOf("c1", "c2", "c3").map { acks.getJSONObject(it).getBoolean("ok") })
    }

    @Test fun boundDeviceWithRefusedEntitlementIsBlockedAtLogin() = runBlocking {
        val repo = PosRepository(ctx)
        repo.upsertUserWithHash("bo", Security.hash("2468"), Role.CASHIER, "Bo")
        val vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)
        cloud.call("/stub/cmd", """{"cmd":"set_device_token","args":{"token":"t1","tenantId":"shop1"}}""")
        CloudCommandPoller(ctx)
        assertTrue(CloudAuth.isBound(ctx))
        // Bound but with no entitlement fetched yet, the cashier can still log in.
        assertTrue(vm.login("2468"))
        CloudCommandPoller(ctx) // now bound: the entitlement is fetched, and refused
        assertTrue(CloudAuth.isLoginBlocked(DeviceTokenStore.snapshot(ctx)))
        // The same view model now refuses the PIN that worked before.
        assertFalse(vm.login("2468"))
    }

    @Test fun brokenSignalOpensAnIncidentAndItsHealSequenceRepairsIt() = runBlocking {
        File(ctx.filesDir, "host-backup").mkdirs()
        // An archive holding a valid settings file with companyName Healed; the last assertion
        // expects the heal to take settings from it.
        ZipOutputStream(File(ctx.filesDir, "host-backup/host-fetch-1.zip").outputStream()).use { z ->
            z.putNextEntry(ZipEntry("pos_settings.json")); z.write(PosSettings(companyName = "Healed").toJson().toByteArray())
        }
        // Unreadable JSON is the broken signal the monitor checks.
        File(ctx.filesDir, "pos_settings.json").writeText("{broken")
        assertTrue(HealthMonitor.check(ctx).isEmpty()) // one bad poll opens nothing yet
        // The second bad poll opens the Settings File incident and returns the heal jobs.
        val heals = HealthMonitor.check(ctx)
        assertTrue(HealthMonitor.snapshot.value.openIncidents.any { it.signalKey == "Settings File" })
        // Joining every job makes the heal finish before the settings are read back.
        heals.forEach { it.join() }
        assertEquals("Healed", SettingsStore(ctx).loadOrNull()?.companyName)
    }

    @Test fun diagnosticsAreReceivedWithTheirReference() = runBlocking {
        val ref = DiagReport.submit(ctx, PosSettings(companyName = "Cafe Test")).getOrThrow()
        // R1 is the reference the server gives the first report it receives.
        assertEquals("R1", ref)
        val got = cloud.call("/stub/reports")
        assertTrue(got, "Cafe Test" in got && DiagReport.installId(ctx) in got)
    }

    @Test fun refusedActivationLeavesTheDeviceUnboundAndUnblocked() = runBlocking {
        // The server refuses code STORE-1; the failure must leave neither a binding nor a login
        // block.
        val e = runCatching { enrollDevice(ctx, "STORE-1") }.exceptionOrNull()
        assertEquals("activation refused", e?.message)
        assertFalse(CloudAuth.isBound(ctx))
        assertFalse(CloudAuth.isLoginBlocked(DeviceTokenStore.snapshot(ctx)))
        // A blank code fails as well.
        assertTrue(runCatching { enrollDevice(ctx, " ") }.isFailure)
    }

    @Test fun newerUpdateIsOfferedDownloadedHashCheckedAndTamperingRefused() = runBlocking {
        val dir = File(ctx.cacheDir, "srv").apply { mkdirs() }
        val apk = File(dir, "app.apk").apply { writeText("apk v999") }
        StandIn("UpdateServer.java", dir.path, "PORT").use { srv ->
            System.setProperty("pos.update.url", srv.url + "/restaurantpos-latest.json")
            try {
                val offered = checkForUpdate(ctx).getOrThrow()!!
                assertEquals(999, offered.versionCode)
                // The offer was read while the file held its first content, so the download no
                // longer matches what was offered and downloadUpdate returns null, keeping
                // nothing.
                apk.writeText("tampered after the manifest")
                assertNull(AppUpdater.downloadUpdate(ctx, offered))
                assertNull(AppUpdater.getDownloadedUpdate(ctx))
                // A fresh manifest describes the file as it is now, so this download succeeds.
                val fresh = AppUpdater.fetchLatest()!!
                val file = AppUpdater.downloadUpdate(ctx, fresh)!!
                assertEquals("tampered after the manifest", file.readText())
                // FileProvider caches each authority's roots statically; earlier tests had other app dirs.
                (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                AppUpdater.launchInstall(ctx, file, fresh.versionName, fresh.versionCode)
                // launchInstall has to start a view activity whose data is a content Uri rather
                // than a file path.
                val install = shadowOf(ctx as android.app.Application).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("content", install.data?.scheme)
            } finally {
                // Cleared even when an assertion fails, so later tests do not reach a server that
                // has stopped.
                System.clearProperty("pos.update.url")
            }
        }
    }

    @Test fun updateCheckOnTheInstalledVersionSaysItIsTheLatest() = runBlocking {
        val dir = File(ctx.cacheDir, "srv").apply { mkdirs() }
        File(dir, "app.apk").writeText("apk v1")
        // The installed versionCode is passed as an extra argument, so the server offers the same
        // version the app already has.
        StandIn("UpdateServer.java", dir.path, "PORT", "${AppUpdater.getInstalledVersion(ctx).second}").use { srv ->
            System.setProperty("pos.update.url", srv.url + "/restaurantpos-latest.json")
            try {
                val vm = PosViewModelFactory(PosRepository(ctx), BackupManager(ctx)).create(PosViewModel::class.java)
                val status = mutableStateOf<String?>(null)
                // Only status is read back; the other state holders are fresh values the call may
                // write into.
                checkForAppUpdate(ctx, vm, mutableStateOf(null), status, mutableStateOf(true), mutableStateOf(null))
                assertEquals("Already on the latest version", status.value)
            } finally {
                System.clearProperty("pos.update.url")
            }
        }
    }
}
