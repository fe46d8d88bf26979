/*
 * Prints prebuilt All-Day summary bytes on a discovered printer, using the dialect's raster flag,
 * and confirms success with a toast.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast

/** Send the All-Day summary to the chosen printer, using the dialect's raster setting. */
internal suspend fun sendAllDaySummary(context: Context, printer: DiscoveredPrinter, bytes: ByteArray, dialect: TicketDialect) {
    val ok = connectAndPrint(context, printer, bytes, dialect.raster)
    // Failure shows no message here.
    if (ok) Toast.makeText(context, tr("All-Day summary sent to printer"), Toast.LENGTH_SHORT).show()
}
