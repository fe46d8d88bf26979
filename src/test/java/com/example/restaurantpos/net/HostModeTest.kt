/*
 * Runs the host server and a client in one process on a free local port. The host repository also
 * logs its writes to seen, so tests can check which actions reached the host and how often.
 * Pairing by PIN saves the device token that client() then uses. The tests cover rejected PINs and
 * cooldown, client writes, the offline outbox and its replay, the failover snapshot loop, takeover
 * by a higher term, and the customer display page. setUp clears HostBackup's shared state and
 * starts the server; tearDown stops it, clears the outbox sync and closes the database.
 */
package com.example.restaurantpos.net

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.HostFailoverWatcher
import com.example.restaurantpos.PosApplication
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.OfflineOutboxStore
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.ui.PosViewModel
import com.example.restaurantpos.ui.takeOverHost
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Host server and a client in one process, over 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HostModeTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Binding port 0 lets the system choose a free port, which is released again when the socket
     * closes.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
    private val port = freePort()
    private val seen = mutableListOf<String>()
    private val hostRepo = object : PosRepository(ctx) {
        // The host starts at term 3, so a takeover moves to 4.
        override fun loadSettings() = super.loadSettings().copy(hostTerm = 3L)
        override suspend fun upsertMenuItem(item: MenuItem): Long = super.upsertMenuItem(item).also { seen += "menu:${item.id}" }
        // This override only records the call and deletes nothing, so replays can be counted.
        override suspend fun deleteOpenTicket(orderId: String) { seen += "delete:$orderId" }
        override suspend fun commitOrder(order: Order, items: List<OrderItem>, payments: List<Payment>, stockMultiplier: Int,
            tableUpdate: Pair<String, String>?, customer: Customer?) =
            super.commitOrder(order, items, payments, stockMultiplier, tableUpdate, customer).also { seen += "order:${order.id}" }
    }
    private val server = HostServer(ctx, hostRepo, port, "host", expectedPin = "1234")

    @Before fun setUp() {
        // HostBackup's state is shared across tests, so the last backup time and the connection
        // status are reset first.
        HostBackup.lastBackupMillis = 0L
        HostBackup._connectionStatus.value = HostConnectionStatus()
        server.start()
    }

    @After fun tearDown() {
        server.stop()
        OfflineOutboxSync.clearForTest()
        hostRepo.closeDatabase()
    }

    private fun ping(pin: String, term: Long = 0L) = runBlocking { HostBackup.pingHost(ctx, "127.0.0.1", port, pin, term, "client") }
    private fun token() = SettingsStore(ctx).load().hostDeviceToken
    private fun client(): RemotePosRepository {
        assertTrue(ping("1234").isSuccess)
        val ep = HostEndpoint("127.0.0.1", port, token())
        // The client reaches the host through this endpoint, using the token that pairing saved.
        return RemotePosRepository(ctx).apply { endpointOverrideForTest = { ep } }
    }

    @Test fun pairingNeedsTheRightPinAndWrongPinsAreCounted() {
        assertTrue(ping("9999").isFailure)
        // A wrong PIN stores no token.
        assertEquals("", token())
        assertTrue(ping("1234").isSuccess)
        assertTrue(token().isNotBlank())
        // The token is cleared so the next pings must pair again.
        SettingsStore(ctx).let { it.save(it.load().copy(hostDeviceToken = "")) }
        repeat(5) { assertTrue(ping("9999").isFailure) }
        assertTrue("five wrong PINs put the IP in cooldown", ping("1234").isFailure)
    }

    @Test fun clientWritesLandOnTheHost() = runBlocking {
        val c = client()
        c.upsertMenuItem(MenuItem("m-remote", "Remote soup", 4.5, "Soup"))
        val order = Order("o-remote", "T1", 4.5, System.currentTimeMillis(), paymentMethod = "Cash")
        c.commitOrder(order, listOf(OrderItem("o-remote", "Remote soup", 4.5, 1)), listOf(Payment("o-remote", "Cash", 4.5)), -1, null, null)
        // The host saw the menu write first, then the order.
        assertEquals(listOf("menu:m-remote", "order:o-remote"), seen)
        // A new repository on the same context sees both rows, because host and client share one
        // database here.
        assertTrue(PosRepository(ctx).getMenu().any { it.id == "m-remote" })
        assertTrue(PosRepository(ctx).getTransactionHistory(null, 10).any { it.id == "o-remote" })
    }

    @Test fun offlineWritesAreQueuedAndReplayedOnce() = runBlocking {
        val c = client()
        val ep = HostEndpoint("127.0.0.1", port, token())
        // A fresh free port has nothing listening on it, so the delete fails and is queued.
        c.endpointOverrideForTest = { HostEndpoint("127.0.0.1", freePort(), ep.token) }
        c.deleteOpenTicket("T9")
        val store = OfflineOutboxStore(ctx)
        assertEquals(1, store.countPending())
        val payload = JSONObject(store.pending().single().payloadJson)
        // Flushing twice still replays the queued delete only once.
        OfflineOutboxSync.flushNow(ctx) { ep }
        OfflineOutboxSync.flushNow(ctx) { ep }
        assertEquals(0, store.countPending())
        assertEquals(listOf("delete:T9"), seen)
        // Posting the same item again is answered as a duplicate, and the host records nothing
        // new.
        val again = HostActionClient.post(ep, JSONObject().put("action", "replayOutboxItem").put("item", payload)) as JSONObject
        assertTrue(again.getBoolean("duplicate"))
        assertEquals(listOf("delete:T9"), seen)
    }

    private fun backUpTheHost() = runBlocking {
        // Discovery returns just this host.
        HostDiscovery.overrideForTest = { listOf(HostDiscovery.DiscoveredHost("host", "127.0.0.1", port)) }
        HostBackup.runDiscoveryAndBackup(ctx, SettingsStore(ctx).load().copy(hostModePin = "1234"))
    }

    @Test fun failoverLoopFetchesValidatesAndAppliesTheHostSnapshot() {
        runBlocking { hostRepo.upsertMenuItem(MenuItem("m-host", "Host soup", 4.5, "Soup")) }
        try {
            backUpTheHost()
            val status = HostBackup.connectionStatus.value
            // After the backup, the client is connected to this host's port and holds a local
            // backup and a snapshot to apply.
            assertEquals(HostConnectionState.CONNECTED, status.state)
            assertEquals(port, status.hostPort)
            assertTrue(HostBackup.hasLocalBackup(ctx))
            val snapshot = HostBackup.pendingSnapshot(ctx)!!
            // This device's own data differs; the watcher's loop applies the host's snapshot.
            val local = PosRepository(ctx)
            runBlocking { local.deleteMenuItem("m-host") }
            val vm = PosViewModelFactory(local, BackupManager(ctx)).create(PosViewModel::class.java)
            // The view model's first loads finish before the restore closes the shared database.
            repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
            compose.setContent { HostFailoverWatcher(vm) }
            // The test waits until the applied export time matches that of the snapshot fetched.
            compose.waitUntil(10_000) { HostBackup.lastAppliedExportedAt(ctx) == snapshot.exportedAtMs }
            // m-host, deleted locally, is back from the host's snapshot.
            assertTrue(runBlocking { local.getMenu() }.any { it.id == "m-host" })
        } finally { HostDiscovery.overrideForTest = null }
    }

    @Test @Config(application = PosApplication::class)
    fun aClientTakesOverWithAHigherTermAndTheOldHostStepsDown() {
        try { backUpTheHost() } finally { HostDiscovery.overrideForTest = null }
        val error = mutableStateOf<String?>(null)
        var saved: PosSettings? = null
        // The takeover saves settings with host mode on and the term one above the host's 3, then
        // starts HostModeService.
        runBlocking { takeOverHost(ctx, mutableStateOf(true), error, null) { saved = it } }
        assertEquals(null, error.value)
        assertTrue(saved!!.hostModeEnabled)
        assertEquals(4L, saved!!.hostTerm)
        assertEquals(HostModeService::class.java.name, shadowOf(ctx as Application).nextStartedService.component!!.className)
        // A device that holds the new term reaches the old host: it answers stale_host and stops.
        assertTrue(ping("1234", saved!!.hostTerm).exceptionOrNull()!!.message!!.startsWith("stale_host"))
        // The old host gets time to stop before it is pinged again.
        Thread.sleep(1_500)
        assertTrue("old host stopped", ping("1234").isFailure)
    }

    @Test fun customerDisplayPageIsServed() {
        // The root page refers to /cfd/state, which answers with a non-empty JSON object.
        assertTrue(URL("http://127.0.0.1:$port/").readText().contains("/cfd/state"))
        assertTrue(JSONObject(URL("http://127.0.0.1:$port/cfd/state").readText()).length() > 0)
    }
}
