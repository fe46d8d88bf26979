/*
 * Feeds printers found by a port-9100 sweep into shared list state, and clears isScanning from the
 * sweep's completion callback.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

/**
 * Sweep for printers on port 9100 and add each newly found one to the
 * discovered list; scanning ends when the sweep reports completion.
 */
suspend fun scanPrinters(
    discoveredPrinters: MutableState<List<DiscoveredPrinter>>,
    isScanning: MutableState<Boolean>,
) {
    PrinterDiscovery.sweep9100(
        { p ->
            val current = discoveredPrinters.value
            // A printer whose key is already listed is skipped, so repeated reports never
            // duplicate rows.
            if (current.none { it.key == p.key }) {
                // Assigning a new list instead of mutating the old one is what lets Compose
                // observe the change.
                discoveredPrinters.value = current + p
            }
        },
        { _ -> isScanning.value = false },
    )
}
