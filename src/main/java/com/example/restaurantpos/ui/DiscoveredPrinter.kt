package com.example.restaurantpos.ui

/** A discovered printer and the endpoint used to reach it. */
data class DiscoveredPrinter(
    val transport: String,
    val name: String,
    val address: String,
    val port: Int = 9100
) { val key get() = "$transport|$address|$port" }
