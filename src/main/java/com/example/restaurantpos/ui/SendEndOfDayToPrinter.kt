/*
 * Passes already-rendered receipt bytes to connectAndPrint and takes the raster flag from the
 * dialect, not from the printer.
 */
package com.example.restaurantpos.ui

import android.content.Context

/**
 * Sends the rendered end-of-day receipt bytes to the chosen printer, in raster
 * mode when the ticket dialect asks for it.
 */
suspend fun sendEndOfDayToPrinter(
    context: Context,
    printer: DiscoveredPrinter,
    bytes: ByteArray,
    dialect: TicketDialect,
) {
    connectAndPrint(context, printer, bytes, dialect.raster)
}
