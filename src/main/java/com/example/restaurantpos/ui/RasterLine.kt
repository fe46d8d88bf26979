package com.example.restaurantpos.ui

/** A pre-rendered receipt line. One styled line. */
data class RasterLine(
    val text: String,
    val wide: Boolean = false,
    val tall: Boolean = false,
    val bold: Boolean = false,
    val align: Int = 0,
    /** Optional QR code payload attached to this line. */
    val qrPayload: String? = null,
)
