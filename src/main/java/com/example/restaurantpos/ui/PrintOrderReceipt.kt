/*
 * Reprints an order's receipt: the view model rebuilds it, the current settings pick the printer
 * and dialect, and the bytes are rendered at the configured paper width.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.PosSettings

/**
 * Reprints the receipt for [order] to the configured printer. Does nothing
 * when [PosViewModel.receiptFromOrder] returns null, and shows a toast when
 * no printer is selected.
 */
internal suspend fun printOrderReceipt(model: PosViewModel, order: Order, context: Context) {
    val receipt = model.receiptFromOrder(order) ?: return
    val settings: PosSettings = model.settings.value
    val printer = parsePrinterKey(settings.selectedPrinter)
    if (printer == null) {
        noPrinterToast(context)
        return
    }
    // One dialect both renders the bytes and supplies the raster flag, so the encoding and the
    // print mode match.
    val dialect = dialectFor(settings)
    val bytes = buildEscPosBytes(receipt, settings, settings.paperWidthMm, dialect)
    connectAndPrint(context, printer, bytes, dialect.raster)
}
