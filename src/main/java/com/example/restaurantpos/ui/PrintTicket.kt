/*
 * Forwards the ticket bytes and target printer to connectAndPrint, passing only the dialect's
 * raster flag.
 */
package com.example.restaurantpos.ui

import android.content.Context

/**
 * Connect to the printer and print the ticket bytes, in raster mode if the
 * dialect asks for it.
 */
suspend fun printTicket(
    appContext: Context,
    printerTarget: DiscoveredPrinter,
    data: ByteArray,
    dialect: TicketDialect,
) {
    connectAndPrint(appContext, printerTarget, data, dialect.raster)
}
