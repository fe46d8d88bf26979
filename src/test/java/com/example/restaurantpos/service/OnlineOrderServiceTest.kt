/*
 * Drives OnlineOrderService against a StorefrontStub and a loopback socket that acts as a network
 * printer. The first test calls pollOnce directly. One round must store, print and open the queued
 * order W1, run and acknowledge a queued set_setting command, and report "printed". pushState then
 * sends the changed settings. A done report that failed under a wrong key must be resent by the
 * next round, and a wrong key must surface in status. The second test starts the real service and
 * lets TicketsScreen charge the order in cash, then waits for the site to receive "done".
 */
package com.example.restaurantpos.service

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.PosApplication
import com.example.restaurantpos.PosViewModelFactory
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.net.StorefrontStub
import com.example.restaurantpos.ui.PosViewModel
import com.example.restaurantpos.ui.TicketsScreen
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineOrderServiceTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Order W1: two teas at 2 each give amount, subtotal and total of 4, paid in cash.
     */
    private val order = """{"no":"W1","created_at":"2026-01-01 12:00","customer":"Ann","phone":"5550100",
        "items":[{"name":"Tea","qty":2,"price":2,"amount":4}],"subtotal":4,"total":4,"pay_type":"cash","pickup":true}"""

    @Test fun queuedOrderIsStoredPrintedReportedCommandAckedStatePushedDoneRetriedWrongKeySurfaced() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val repo = PosRepository(ctx)
        val printed = ByteArrayOutputStream()
        // Backlog 1 on loopback; the thread accepts a single printer connection and copies
        // everything it receives into printed until the sender closes it.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
            val sink = thread { printer.accept().use { it.getInputStream().copyTo(printed) } }
            StorefrontStub().use { site ->
                val s = PosSettings(siteUrl = site.url, sitePublishKey = "testkey", onlineOrdersEnabled = true,
                    selectedPrinter = "network|127.0.0.1|${printer.localPort}")
                // The order and the command are both queued before the poll, so one round must
                // handle both.
                site.call("POST", "/stub/pending", order)
                site.call("POST", "/stub/command", """{"cmd":"set_setting","args":{"companyName":"Lotus"}}""")
                OnlineOrderService.pollOnce(ctx, repo, s)
                // Waits up to 5 s for the printer connection to close, so printed is complete
                // before it is checked.
                sink.join(5000)
                assertTrue(printed.size() > 0)
                assertEquals("printed", repo.getOnlineOrder("W1")!!.status)
                assertTrue(repo.getOpenTickets().any { it.id == "W1" })
                // The command's outcome is posted back with status "done", and its setting is
                // saved locally.
                assertEquals("done", site.received("/api/agent/command").getJSONObject(0).getString("status"))
                assertEquals("Lotus", SettingsStore(ctx).load().companyName)
                assertEquals("printed", site.received("/api/agent/status").getJSONObject(0).getString("status"))

                // The loaded settings now hold companyName Lotus from the command, and the pushed
                // state must carry it.
                assertTrue(OnlineOrderService.pushState(ctx, repo, SettingsStore(ctx).load()))
                assertEquals("Lotus", site.received("/api/agent/state").getJSONObject(0).getString("companyName"))

                // Charged in cash and marked done while the site refuses the key: kept unsynced,
                // then the service's next round sends the done report again, with the cash.
                val vm = PosViewModelFactory(repo, BackupManager(ctx)).create(PosViewModel::class.java)
                vm.saveSettings(vm.settings.value.copy(sitePublishKey = "wrong"))
                // 4.0 is the cash collected. The order is paid locally even though the site
                // refuses the key, and the online order stays unsynced.
                assertTrue(vm.markOnlineOrderDone("W1", 4.0).isSuccess)
                assertTrue(repo.getOrder("W1")!!.paid)
                assertEquals(false, repo.getOnlineOrder("W1")!!.synced)
                // This round uses the original accepted key; index 1 is the second status report
                // after "printed", carrying the cash, and the order becomes synced.
                OnlineOrderService.pollOnce(ctx, repo, s)
                val done = site.received("/api/agent/status").getJSONObject(1)
                assertEquals("done", done.getString("status"))
                assertEquals(4.0, done.getDouble("cash_collected"), 0.001)
                assertTrue(repo.getOnlineOrder("W1")!!.synced)

                OnlineOrderService.pollOnce(ctx, repo, s.copy(sitePublishKey = "wrong"))
                // The service's status text has no ✗ mark, unlike the view model's publishStatus.
                assertEquals("bad agent key", OnlineOrderService.status.value)
            }
        }
        repo.closeDatabase()
    }

    @Test fun theStartedServiceTakesASiteOrderThatTicketsChargesInCashAndTheSiteGetsDone() {
        val app = ApplicationProvider.getApplicationContext<PosApplication>()
        val printed = ByteArrayOutputStream()
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
            val sink = thread { printer.accept().use { it.getInputStream().copyTo(printed) } }
            StorefrontStub().use { site ->
                site.call("POST", "/stub/pending", order)
                SettingsStore(app).save(PosSettings(siteUrl = site.url, sitePublishKey = "testkey", onlineOrdersEnabled = true,
                    selectedPrinter = "network|127.0.0.1|${printer.localPort}"))
                // A real service is created and started with start id 1; it polls on its own, so
                // the test only waits for results.
                val service = Robolectric.buildService(OnlineOrderService::class.java).create().startCommand(0, 1)
                try {
                    val repo = app.repository
                    // compose.waitUntil serves as a plain polling loop here; the repository is
                    // queried through runBlocking on each check.
                    compose.waitUntil(15_000) { runBlocking { repo.getOpenTickets() }.any { it.id == "W1" } }
                    sink.join(5000)
                    assertTrue(printed.size() > 0)
                    val vm = PosViewModelFactory(repo, app.backupManager).create(PosViewModel::class.java)
                    // An owner is set up before the tickets screen is used.
                    assertTrue(runBlocking { vm.setupFirstOwner("9876") })
                    compose.setContent {
                        val version by vm.ticketsVersion.collectAsState()
                        // The ticket list is reloaded each time ticketsVersion changes, so the
                        // charge is reflected without recomposing by hand.
                        val tickets by produceState(emptyList<Order>(), version) { value = repo.getOpenTickets() }
                        TicketsScreen(tickets, vm, emptyList(), onRecall = {}, onBack = {})
                    }
                    compose.onNodeWithText("Charge Now").performClick()
                    compose.onNodeWithText("Save").performClick()
                    // Two status reports are expected: "printed" from the service, then "done"
                    // after the cash charge; received may be null until the first report arrives.
                    compose.waitUntil(10_000) { site.received("/api/agent/status")?.length() == 2 }
                    val done = site.received("/api/agent/status").getJSONObject(1)
                    assertEquals("done", done.getString("status"))
                    assertEquals(4.0, done.getDouble("cash_collected"), 0.001)
                    assertTrue(runBlocking { repo.getOrder("W1") }!!.paid)
                } finally { service.destroy() }
            }
        }
    }
}
