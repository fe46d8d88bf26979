/*
 * Pairs two lists of station names: those printed and those that failed.
 */
package com.example.restaurantpos.ui

data class KitchenPrintResult(
    val printedStations: List<String>,
    val failedStations: List<String>,
)
