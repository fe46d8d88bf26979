package com.example.restaurantpos.ui

/** One target printer for the All-Day summary. */
internal data class AllDayPrintTarget(
    val label: String,
    val printerKey: String,
    val widthMm: Int,
    val dialectId: String
)
