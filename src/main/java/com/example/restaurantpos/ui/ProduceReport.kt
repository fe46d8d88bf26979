/*
 * Refreshes a produceState value by reading the period and custom bounds once and assigning the
 * loaded report.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.example.restaurantpos.data.PosRepository

/**
 * Loads the report for the current [period] and its custom date bounds
 * and publishes it as the produced state's value.
 */
internal suspend fun ProduceStateScope<ReportData>.produceReport(
    repository: PosRepository,
    period: MutableState<ReportPeriod>,
    customStart: MutableState<Long>,
    customEnd: MutableState<Long>
) {
    val currentPeriod = period.value
    val start = customStart.value
    val end = customEnd.value
    // The states are read before loading, so edits made while loadReport runs are not reflected in
    // this result.
    value = loadReport(repository, currentPeriod, start, end)
}
