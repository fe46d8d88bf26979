/*
 * Checks whether an order's creation time, formatted in several US-locale date patterns, contains
 * a search string.
 */
package com.example.restaurantpos.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class OrderDateSearchFormatter(
  timeZone: TimeZone = TimeZone.getDefault()
) {
  private val formats =
    listOf(
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd",
        "MM/dd/yyyy",
        "M/d/yyyy",
        "MM-dd-yyyy",
        "MMM d, yyyy",
        "MMM dd, yyyy"
      )
      .map { pattern ->
        SimpleDateFormat(pattern, Locale.US).apply { this.timeZone = timeZone }
      }

  /**
   * lowerQuery must already be lowercase, because only the formatted text is lowercased, so "mar"
   * matches the "MMM" month.
   */
  fun matches(createdAt: Long, lowerQuery: String): Boolean {
    val date = Date(createdAt)
    return formats.any { format ->
      format.format(date).lowercase(Locale.US).contains(lowerQuery)
    }
  }
}
