/*
 * Click handler that stores the given printer's key into a shared selection state, replacing any
 * earlier key.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

internal class PrinterSelectAction(
    private val printer: DiscoveredPrinter,
    private val printerKey: MutableState<kotlin.String>,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        printerKey.value = printer.key
    }
}
