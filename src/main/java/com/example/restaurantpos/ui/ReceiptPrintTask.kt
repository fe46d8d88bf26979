/*
 * Bundles a printer, ticket bytes and dialect so print() can later pass them to connectAndPrint
 * with the dialect's raster setting.
 */
package com.example.restaurantpos.ui

import android.content.Context

class ReceiptPrintTask(
    private val context: Context,
    private val printer: DiscoveredPrinter,
    private val bytes: ByteArray,
    private val dialect: TicketDialect,
) {
    suspend fun print() {
        connectAndPrint(context, printer, bytes, dialect.raster)
    }
}
