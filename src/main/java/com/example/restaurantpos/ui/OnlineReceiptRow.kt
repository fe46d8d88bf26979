package com.example.restaurantpos.ui

/**
 * One line of an online receipt.
 */
data class OnlineReceiptRow(
  val text: String,
  val wide: Boolean = false,
  val tall: Boolean = false,
  val bold: Boolean = false,
  val align: Int = 0
)
