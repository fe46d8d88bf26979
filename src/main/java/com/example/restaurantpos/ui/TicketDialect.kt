package com.example.restaurantpos.ui

import java.nio.charset.Charset

/**
 * The command bytes and text charset used to drive one kind of receipt printer.
 */
data class TicketDialect(
    val id: String,
    val charset: Charset,
    val init: ByteArray,
    val alignLeft: ByteArray,
    val alignCenter: ByteArray,
    val alignRight: ByteArray,
    val boldOn: ByteArray,
    val boldOff: ByteArray,
    val doubleOn: ByteArray,
    val doubleOff: ByteArray,
    val feed2: ByteArray,
    val cut: ByteArray,
    val partialCut: ByteArray,
    val flush: ByteArray,
    /** Whether the printer is driven in raster mode when the job is sent. */
    val raster: Boolean = false,
)
