/*
 * Collects any Double flow by ignoring each value and re-syncing the model's customer display.
 */
package com.example.restaurantpos.ui

import kotlinx.coroutines.flow.FlowCollector

class DoubleDisplayCollector(
    private val model: PosViewModel,
) : FlowCollector<Double> {
    override suspend fun emit(value: Double) {
        model.syncCustomerDisplay()
    }
}
