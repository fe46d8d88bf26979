/*
 * Sends prebuilt void and comp report bytes to a discovered printer, showing a confirmation toast
 * only when printing succeeds.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast

suspend fun printVoidCompReport(context: Context, printer: DiscoveredPrinter, bytes: ByteArray, dialect: TicketDialect) {
    val success = connectAndPrint(context, printer, bytes, dialect.raster)
    if (success) Toast.makeText(context, tr("Void & Comp report sent to printer"), Toast.LENGTH_SHORT).show()
}
