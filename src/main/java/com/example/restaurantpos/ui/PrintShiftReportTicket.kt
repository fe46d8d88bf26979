/*
 * Forwards pre-rendered shift report bytes to connectAndPrint, passing only the dialect's raster
 * flag.
 */
package com.example.restaurantpos.ui

import android.content.Context

/** Sends an already-rendered shift report ticket to [printer]. */
internal suspend fun printShiftReportTicket(
    context: Context,
    printer: DiscoveredPrinter,
    bytes: ByteArray,
    dialect: TicketDialect
) {
    connectAndPrint(context, printer, bytes, dialect.raster)
}
