/*
 * Forwards pre-rendered report bytes to connectAndPrint, using only the dialect's raster setting.
 */
package com.example.restaurantpos.ui

import android.content.Context

/** Sends an already-rendered report ticket to [printer]. */
internal suspend fun printReportTicket(
    context: Context,
    printer: DiscoveredPrinter,
    bytes: ByteArray,
    dialect: TicketDialect
) {
    connectAndPrint(context, printer, bytes, dialect.raster)
}
