/*
 * Prints a test receipt by encoding it as ESC/POS bytes for the configured paper width and
 * dialect, then sending it to the printer.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.data.PosSettings

internal suspend fun printTestPage(
    settings: PosSettings,
    context: Context,
    printer: DiscoveredPrinter,
) {
    val dialect = dialectFor(settings)
    val document = buildTestPrintReceipt(settings)
    val bytes = buildEscPosBytes(document, settings, settings.paperWidthMm, dialect)
    connectAndPrint(context, printer, bytes, dialect.raster)
}
