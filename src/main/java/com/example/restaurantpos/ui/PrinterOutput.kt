/*
 * The printing core: the command set of each printer language in the settings, the text columns a
 * paper width holds, printer keys ("transport|address|port") read back into printers, and the
 * transport that sends a ticket over TCP, Bluetooth serial or USB.
 */
package com.example.restaurantpos.ui

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.widget.Toast
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.PosSettings
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun esc(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

/** Epson TM series and other ESC/POS printers. */
val ESC_POS = TicketDialect(
    id = "escpos", charset = Charsets.UTF_8, init = esc(0x1B, 0x40),
    alignLeft = esc(0x1B, 0x61, 0), alignCenter = esc(0x1B, 0x61, 1), alignRight = esc(0x1B, 0x61, 2),
    boldOn = esc(0x1B, 0x45, 1), boldOff = esc(0x1B, 0x45, 0),
    doubleOn = esc(0x1D, 0x21, 0x11), doubleOff = esc(0x1D, 0x21, 0),
    feed2 = esc(0x1B, 0x64, 2), cut = esc(0x1D, 0x56, 65, 3), partialCut = esc(0x1D, 0x56, 66, 3),
    flush = esc(),
)

/** ESC/POS printers with a GB18030 font (FS & selects Chinese characters). */
val ESC_POS_CN = ESC_POS.copy(id = "escpos_cn", charset = Charset.forName("GB18030"), init = esc(0x1B, 0x40, 0x1C, 0x26))

/** Star line mode (text). */
val STAR_LINE = TicketDialect(
    id = "starline", charset = Charsets.UTF_8, init = esc(0x1B, 0x40),
    alignLeft = esc(0x1B, 0x1D, 0x61, 0), alignCenter = esc(0x1B, 0x1D, 0x61, 1), alignRight = esc(0x1B, 0x1D, 0x61, 2),
    boldOn = esc(0x1B, 0x45), boldOff = esc(0x1B, 0x46),
    doubleOn = esc(0x1B, 0x69, 1, 1), doubleOff = esc(0x1B, 0x69, 0, 0),
    feed2 = esc(0x1B, 0x61, 2), cut = esc(0x1B, 0x64, 2), partialCut = esc(0x1B, 0x64, 3),
    flush = esc(),
)

/** Star TSP100 family: the line mode ticket is drawn as one raster page (StarRaster.kt). */
val STAR_RASTER = STAR_LINE.copy(id = "star", raster = true)

/** The dialect of a printer language id (PRINTER_LANGUAGE_IDS); ESC/POS for anything else. */
fun dialectFor(language: String): TicketDialect =
    listOf(ESC_POS, ESC_POS_CN, STAR_LINE, STAR_RASTER).firstOrNull { it.id == language } ?: ESC_POS

fun dialectFor(settings: PosSettings): TicketDialect = dialectFor(settings.printerLanguage)

@JvmName("dialectOfSettings")
fun PosSettings.dialectFor(): TicketDialect = dialectFor(printerLanguage)

/** Text columns of one line: the raster page draws 32/36 glyphs, text printers 32/48 (font A). */
fun layoutColumns(widthMm: Int, dialect: TicketDialect): Int = when {
    widthMm < 80 -> 32
    dialect.raster -> 36
    else -> 48
}

/** Reads a [DiscoveredPrinter.key]; a bare "host" or "host:port" is a network printer. */
fun parsePrinterKey(key: String): DiscoveredPrinter? {
    val parts = key.trim().split("|")
    if (parts.size == 3) {
        val port = parts[2].toIntOrNull() ?: return null
        if (parts[0].isBlank() || parts[1].isBlank()) return null
        return DiscoveredPrinter(parts[0], parts[1], parts[1], port)
    }
    val (host, port) = PrinterDiscovery.parseManualTarget(key) ?: return null
    return DiscoveredPrinter("network", host, host, port)
}

fun noPrinterToast(context: Context) {
    Toast.makeText(context, tr("No printer configured"), Toast.LENGTH_SHORT).show()
}

/** Builds a report in the selected printer's dialect and hands it to [send] in [scope], or says no printer is set. */
fun printOnSelectedPrinter(
    context: Context,
    scope: CoroutineScope,
    settings: PosSettings,
    send: suspend (Context, DiscoveredPrinter, ByteArray, TicketDialect) -> Unit,
    build: (TicketDialect) -> ByteArray,
) {
    val printer = parsePrinterKey(settings.selectedPrinter) ?: return noPrinterToast(context)
    scope.launch {
        val dialect = dialectFor(settings)
        send(context, printer, build(dialect), dialect)
    }
}

private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Sends [bytes] to [printer] and returns whether every byte was written. With [raster] the printer
 * takes a Star raster page: bytes not yet rasterized are drawn at 80 mm first. A failure is noted
 * in the error log.
 */
suspend fun connectAndPrint(context: Context, printer: DiscoveredPrinter, bytes: ByteArray, raster: Boolean): Boolean =
    withContext(Dispatchers.IO) {
        val data = if (raster && !isStarRasterPage(bytes)) starRasterTicket(bytes, 80) else bytes
        try {
            when (printer.transport) {
                "bluetooth" -> {
                    val device = BluetoothAdapter.getDefaultAdapter()!!.getRemoteDevice(printer.address)
                    device.createRfcommSocketToServiceRecord(SPP_UUID).use { s ->
                        s.connect()
                        s.outputStream.write(data)
                        s.outputStream.flush()
                    }
                }
                "usb" -> usbWrite(context, printer.address, data)
                else -> Socket().use { s ->
                    s.connect(InetSocketAddress(printer.address, printer.port), 5000)
                    s.soTimeout = 10000
                    s.getOutputStream().write(data)
                    s.getOutputStream().flush()
                }
            }
            true
        } catch (e: Exception) {
            CrashLog.note(context, "print", "${printer.transport} print failed", e)
            false
        }
    }

private fun isStarRasterPage(bytes: ByteArray): Boolean =
    bytes.size > 5 && bytes[2] == 0x1B.toByte() && bytes[3] == 0x2A.toByte() && bytes[4] == 0x72.toByte()

/** Bulk-writes [data] to the first OUT endpoint of the USB device named [deviceName]. */
private fun usbWrite(context: Context, deviceName: String, data: ByteArray) {
    val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
    val device = usb.deviceList[deviceName] ?: error("USB printer not attached")
    check(usb.hasPermission(device)) { "no USB permission" }
    val iface = (0 until device.interfaceCount).map { device.getInterface(it) }
        .first { i -> (0 until i.endpointCount).any { i.getEndpoint(it).direction == UsbConstants.USB_DIR_OUT } }
    val ep = (0 until iface.endpointCount).map { iface.getEndpoint(it) }.first { it.direction == UsbConstants.USB_DIR_OUT }
    val conn = usb.openDevice(device) ?: error("USB open failed")
    try {
        conn.claimInterface(iface, true)
        var off = 0
        while (off < data.size) {
            val n = conn.bulkTransfer(ep, data, off, minOf(16384, data.size - off), 5000)
            check(n > 0) { "USB write failed" }
            off += n
        }
    } finally {
        conn.close()
    }
}
