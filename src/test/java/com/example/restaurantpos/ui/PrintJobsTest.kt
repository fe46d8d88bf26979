/*
 * Sends each kind of print job through the app's print functions to loopback TCP servers and
 * checks the bytes each server receives. Each Sink binds a ServerSocket, adds itself to sinks so
 * closeSinks can shut it after the test, and reads every accepted connection whole into its queue;
 * job() hands a test the next finished connection. Tests point settings at a sink's key, build a
 * ticket's bytes with the matching builder, send them with the matching function, and search the
 * decoded text. The last tests cover printer keys, refused connections, the port sweep and mDNS
 * discovery, the sweep test resetting the shared sweepFrom when it ends.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.data.AllDayItemSummary
import com.example.restaurantpos.data.AllDayKitchenReport
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.KitchenPrinterStation
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.MethodTotal
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.ShiftReport
import com.example.restaurantpos.data.TipPoolMember
import com.example.restaurantpos.data.TipPoolReport
import com.example.restaurantpos.data.TipPoolRule
import com.example.restaurantpos.data.VoidCompSummary
import com.example.restaurantpos.net.OnlineOrderClient
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Every print job through the app's own print actions, to printers listening on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class PrintJobsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every Sink adds itself here as it is built, so closeSinks can close servers that a test
     * never closed itself.
     */
    private val sinks = mutableListOf<Sink>()

    /** A TCP printer on 127.0.0.1 keeping the bytes of each connection as one job. */
    private inner class Sink(port: Int = 0) {
        // Port 0 lets the system pick a free port, read back through localPort, and the server
        // accepts connections on loopback only.
        val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")).also { sinks += this }
        // Holds one entry per connection, in the order connections are accepted.
        val jobs = LinkedBlockingQueue<ByteArray>()
        // Built in the pipe-separated form the tests put into selectedPrinter or a station's
        // printer.
        val key get() = "network|127.0.0.1|${server.localPort}"
        // Goes through parsePrinterKey, so a key it rejects fails the test here with a
        // null-pointer error.
        val printer get() = parsePrinterKey(key)!!

        init {
            // A daemon thread, so it never holds the test JVM open. readBytes returns only when
            // the client closes its side, so a job lands in the queue only after the print code
            // has closed the socket. Closing the server makes accept throw; runCatching swallows
            // that, and the loop then sees isClosed and ends.
            thread(isDaemon = true) {
                while (!server.isClosed) runCatching { server.accept().use { jobs += it.getInputStream().readBytes() } }
            }
        }

        // Waits at most 10 seconds; if nothing arrived, the !! fails the test instead of blocking
        // forever.
        fun job(): ByteArray = jobs.poll(10, TimeUnit.SECONDS)!!
        fun text() = String(job(), Charsets.UTF_8)
    }

    /**
     * Runs after each test, and closing each server also ends its accept thread.
     */
    @After fun closeSinks() = sinks.forEach { it.server.close() }

    private val shop = PosSettings(companyName = "Lucky Noodle", footerLines = listOf("Come again"))
    /**
     * The plain dialect shared by the report tests.
     */
    private val escpos = dialectFor("escpos")

    @Test fun testPagePrintsSampleOrderWithCut() = runBlocking {
        val sink = Sink()
        printTestPage(shop.copy(selectedPrinter = sink.key), ctx, sink.printer)
        // No order is passed in, so the "2 x Test Print" line checked below comes from the sample
        // order that printTestPage builds itself.
        val bytes = sink.job()
        val text = String(bytes, Charsets.UTF_8)
        assertTrue(text.startsWith("\u001b@") && "Lucky Noodle" in text && "2 x Test Print" in text && "Come again" in text)
        assertTrue(text.endsWith("\u001dVB\u0003"))
    }

    @Test fun receiptPrintTaskSendsReceiptInTheDialectCharset() = runBlocking {
        val sink = Sink()
        // The company name is in Chinese and the language is escpos_cn, so the text can only be
        // matched after decoding with that dialect's charset.
        val s = shop.copy(companyName = "幸运面馆", printerLanguage = "escpos_cn")
        val line = CartLine(MenuItem("m1", "Dumplings", 6.0, "Mains"), 2)
        val receipt = Receipt("ORD-1", "T4", listOf(line), 12.99, 0L, subtotal = 12.0, tax = 0.99)
        // The same dialect goes to both the byte builder and the print task, at width 80. The
        // 12.99 total is the 12.0 subtotal plus 0.99 tax, expected as "$12.99".
        ReceiptPrintTask(ctx, sink.printer, buildEscPosBytes(receipt, s, 80, s.dialectFor()), s.dialectFor()).print()
        val bytes = sink.job()
        val gb = String(bytes, charset("GB18030"))
        assertTrue("幸运面馆" in gb && "2 x Dumplings" in gb && "\$12.99" in gb && "Table T4" in gb)
        // Decoding as UTF-8 must not yield the name, which shows the bytes were not left in UTF-8.
        assertFalse("幸运面馆" in String(bytes, Charsets.UTF_8))
    }

    private val order = Order("ORD-7", "T9", 30.0, 0L, savedBy = "Ann")
    private val menu = listOf(MenuItem("s", "Steak", 20.0, "Grill"), MenuItem("b", "Beer", 5.0, "Drinks"), MenuItem("c", "Cake", 5.0, "Dessert"))
    /**
     * Every helper item is one unit at 5.0 on ORD-7, in course 2 unless another course is given;
     * the menu above gives each name the category used for routing.
     */
    private fun item(name: String, course: Int = 2, mods: String = "") = OrderItem("ORD-7", name, 5.0, 1, modifiers = mods, course = course)

    @Test fun kitchenTicketGoesToEachRoutedStationAndNamesFailures() = runBlocking {
        val grill = Sink(); val bar = Sink()
        // Grill and Drinks categories are routed to stations g and b. Dessert has no entry, and no
        // selectedPrinter is set.
        val s = shop.copy(
            kitchenStations = listOf(KitchenPrinterStation("g", "Grill", grill.key), KitchenPrinterStation("b", "Bar", bar.key, printerLanguage = "starline")),
            categoryPrinters = mapOf("Grill" to "g", "Drinks" to "b"),
        )
        // Steak goes to Grill and Beer to Bar. Cake, whose category has no station, is expected to
        // fall to Main Kitchen, which fails because there is no printer for it.
        val result = printKitchenTicketsMultiStation(ctx, order, listOf(item("Steak", mods = "No salt, [HOLD]"), item("Beer"), item("Cake")), s, menu)
        assertEquals(listOf("Grill", "Bar"), result.printedStations)
        assertEquals(listOf("Main Kitchen"), result.failedStations) // no main printer set
        val g = grill.text()
        assertTrue("1 x Steak" in g && "No salt" in g && "HOLD" in g && "Table T9" in g && "Beer" !in g)
        val b = bar.text()
        // The starline language of the Bar station is checked by a byte sequence expected in its
        // ticket, and Steak must not appear on it.
        assertTrue("1 x Beer" in b && "\u001bi\u0001\u0001" in b && "Steak" !in b)
    }

    @Test fun courseFireChitPrintsCourseToMainPrinter() = runBlocking {
        val main = Sink()
        // Fires course 2 with only Cake. With no stations configured, the chit goes to the printer
        // in selectedPrinter.
        printCourseFireChitsMultiStation(ctx, order, 2, listOf(item("Cake")), shop.copy(selectedPrinter = main.key), menu)
        val t = main.text()
        // Course 2 is expected to carry the label Mains on the chit.
        assertTrue("Fire Course" in t && "Course 2 · Mains" in t && "1 x Cake" in t && "Main Kitchen" in t)
    }

    @Test fun onlineOrderTicketIsOneStarRasterPage() = runBlocking {
        val sink = Sink()
        val o = OnlineOrderClient.Order("A12", "12:00", "Li", "555", "", "", null, null, "", listOf(), 10.0, 0.0, 0.8, 0.08, 0.0, 0.0, 10.8, "Card", true, needsManualReview = false)
        val star = dialectFor("star")
        // The star dialect is used both to build the bytes and to send them.
        printTicket(ctx, sink.printer, buildOnlineOrderEscPosBytes(o, shop, 80, star), star)
        val bytes = sink.job()
        // ISO-8859-1 maps each byte to exactly one char, so raw byte sequences can be matched as
        // strings.
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("\u001b@\u001b*rR\u001b*rA") && text.endsWith("\u001b\u000c\u0004\u001b*rB"))
        assertTrue("\u0000b" in text) // raster rows with dark dots
        // The order id is not expected among the bytes as text, because the page goes out as
        // raster rows.
        assertFalse("A12" in text)
    }

    @Test fun reportsPrintThroughTheirActions() = runBlocking {
        // One sink takes all five reports in turn. Each text() call takes the next connection, so
        // prints and checks must stay in the same order.
        val sink = Sink()
        val eod = EndOfDayReport(0L, 812.5, 10.0, 40, 95, 20.31, listOf(MethodTotal("Cash", 300.0, 15)), listOf("Dine In" to 700.0))
        // The reports here use 58-wide layouts with the plain dialect.
        sendEndOfDayToPrinter(ctx, sink.printer, buildEndOfDayEscPosBytes(eod, shop, 58, escpos), escpos)
        assertTrue(sink.text().let { "End of Day Report" in it && "\$812.50" in it && "Cash (15)" in it })

        val vc = VoidCompSummary(0L, 1L, 25.0, 1, 15.0, 0, 0.0, 1, 10.0, listOf("Burnt" to 10.0), listOf("Ann" to 25.0), emptyList())
        printVoidCompReport(ctx, sink.printer, buildVoidCompReportEscPosBytes(vc, shop, 58, escpos), escpos)
        assertTrue(sink.text().let { "Void & Comp Analysis" in it && "Burnt" in it && "\$25.00" in it })
        // The latest toast must belong to this report, not to an earlier print.
        assertEquals("Void & Comp report sent to printer", ShadowToast.getTextOfLatestToast())

        // The shift's -3.0 variance is expected as "-$3.00", and 153.0 as "$153.00".
        val shift = ShiftReport(DrawerShift(id = 3, openedAt = 0L, openedBy = "Ann", startingCash = 100.0), 50.0, 0.0, 5.0, 2.0, 153.0, 150.0, -3.0)
        printShiftReportTicket(ctx, sink.printer, buildShiftReportEscPosBytes(shift, shop, 58, escpos), escpos)
        assertTrue(sink.text().let { "Shift #3" in it && "-\$3.00" in it && "\$153.00" in it })

        val tips = TipPoolReport(0L, 1L, 60.0, 20.0, 80.0, 8.0, 10.0, TipPoolRule.HOURS,
            listOf(TipPoolMember("u1", "Bo", Role.WAITER, 8.0, tipShare = 80.0, sharePercent = 100.0)))
        sendTipPoolBytes(ctx, sink.printer, buildTipPoolReportEscPosBytes(tips, shop, 58, escpos), escpos)
        assertTrue(sink.text().let { "Tip Pool Distribution" in it && "Bo" in it && "\$80.00" in it })
        assertEquals("Tip Pool report sent to printer", ShadowToast.getTextOfLatestToast())

        // Steak with a count of 3 under course 2 is expected as "3 x Steak", below the heading for
        // course 2.
        val allDay = AllDayKitchenReport(0L, 2, 3, 1, 0, 0, mapOf(2 to listOf(AllDayItemSummary("Steak", 2, 3, 1, 0, 0, emptyList(), emptyList(), emptyList(), emptyList()))), emptyList())
        sendAllDaySummary(ctx, sink.printer, buildAllDaySummaryEscPosBytes(allDay, shop, 58, escpos), escpos)
        assertTrue(sink.text().let { "Course 2 · Mains" in it && "3 x Steak" in it })
        assertEquals("All-Day summary sent to printer", ShadowToast.getTextOfLatestToast())
    }

    @Test fun printerKeysAndFailedConnections() = runBlocking {
        // A pipe key splits into type, address and port, and the address fills both the second and
        // the third field.
        assertEquals(DiscoveredPrinter("bluetooth", "AA:BB:CC:DD:EE:FF", "AA:BB:CC:DD:EE:FF", 9100), parsePrinterKey("bluetooth|AA:BB:CC:DD:EE:FF|9100"))
        // A bare host:port key is read as a network printer.
        assertEquals(DiscoveredPrinter("network", "printer.local", "printer.local", 9101), parsePrinterKey("printer.local:9101"))
        assertNull(parsePrinterKey(""))
        // A dotted address with an octet above 255 is rejected.
        assertNull(parsePrinterKey("10.0.0.300"))
        // Closing the server at once leaves a key whose port refuses connections.
        val closed = Sink().also { it.server.close() }
        assertFalse(connectAndPrint(ctx, closed.printer, byteArrayOf(1), false))
        // A USB printer given by device path also returns false in this test environment.
        assertFalse(connectAndPrint(ctx, DiscoveredPrinter("usb", "USB", "/dev/bus/usb/001/002"), byteArrayOf(1), false))
        noPrinterToast(ctx)
        assertEquals("No printer configured", ShadowToast.getTextOfLatestToast())
    }

    @Test fun scanFindsThePrinterOnTheSweptRange() {
        // Port 9100 may already be taken. In that case the sink is null and the test relies on
        // whatever is listening there.
        val sink = runCatching { Sink(9100) }.getOrNull() // something else on 9100 is found as well
        // sweepFrom is shared state on PrinterDiscovery. Pointing it at loopback keeps the sweep
        // on this machine, and the finally block clears it for other tests.
        PrinterDiscovery.sweepFrom = "127.0.0.1"
        try {
            val found = mutableStateOf<List<DiscoveredPrinter>>(emptyList())
            val scanning = mutableStateOf(true)
            val job = CoroutineScope(Dispatchers.IO).launch { scanPrinters(found, scanning) }
            // scanPrinters runs on IO while its state changes are applied on the main looper. The
            // loop keeps idling that looper until the job ends, and one more idle flushes whatever
            // was posted last.
            while (job.isActive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            shadowOf(Looper.getMainLooper()).idle()
            // The scan must clear the scanning flag when it is done.
            assertFalse(scanning.value)
            assertTrue(found.value.any { it.key == "network|127.0.0.1|9100" })
        } finally {
            PrinterDiscovery.sweepFrom = null
            sink?.server?.close()
        }
    }

    @Test fun mdnsDiscoveryListensForEachTypeAndResolvesEachPrinter() {
        // The Robolectric NsdManager shadow exposes the listeners that discovery registered, so
        // the test can play the network's part.
        val nsd = shadowOf(ctx.getSystemService(Context.NSD_SERVICE) as android.net.nsd.NsdManager)
        val found = mutableListOf<String>()
        PrinterDiscovery.discoverNetwork(ctx, { found += it.address }, {})
        val types = listOf("_pdl-datastream._tcp.", "_ipp._tcp.", "_printer._tcp.")
        // Exactly one discovery listener must be registered per service type.
        assertEquals(listOf(1, 1, 1), types.map { nsd.getDiscoveryListeners(it).orEmpty().size })
        // Two printers found before either resolves.
        val infos = listOf("127.0.0.1", "127.0.0.2").map { ip ->
            android.net.nsd.NsdServiceInfo().apply { serviceName = ip; serviceType = types[1]; port = 631; host = InetAddress.getByName(ip) }
        }
        // Both services are reported before either resolves, so the second resolve must not be
        // lost while the first is still pending.
        infos.forEach { nsd.getDiscoveryListeners(types[1])!!.single().onServiceFound(it) }
        infos.forEach { info -> nsd.getResolveListeners(info).orEmpty().forEach { it.onServiceResolved(info) } }
        // Each resolved address reaches the callback, in resolve order.
        assertEquals(listOf("127.0.0.1", "127.0.0.2"), found)
    }
}
