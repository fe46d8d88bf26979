/*
 * Sends prebuilt tip pool report bytes to a discovered printer in the dialect's raster mode, and
 * toasts only when connectAndPrint reports success.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast

suspend fun sendTipPoolBytes(context: Context, printer: DiscoveredPrinter, bytes: ByteArray, dialect: TicketDialect) {
    val sent = connectAndPrint(context, printer, bytes, dialect.raster)
    if (sent) Toast.makeText(context, tr("Tip Pool report sent to printer"), Toast.LENGTH_SHORT).show()
}
