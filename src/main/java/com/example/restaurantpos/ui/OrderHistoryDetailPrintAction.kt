/*
 * Prints the receipt for one order from the history detail view. It reuses the receipt already
 * held in state, or else builds one from the order, and sends ESC/POS bytes to the saved printer.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.PosSettings

internal class OrderHistoryDetailPrintAction(
    private val vm: PosViewModel,
    private val order: Order,
    private val context: Context,
    private val receiptState: MutableState<Receipt?>,
) {
    suspend operator fun invoke() {
        // If there is no held receipt and none can be built from the order, printing silently does
        // nothing.
        val receipt = receiptState.value ?: vm.receiptFromOrder(order) ?: return
        val s: PosSettings = vm.settings.value
        val target = parsePrinterKey(s.selectedPrinter)
        if (target == null) {
            noPrinterToast(context)
        } else {
            val dialect = s.dialectFor()
            connectAndPrint(context, target, buildEscPosBytes(receipt, s, s.paperWidthMm, dialect), dialect.raster)
        }
    }
}
