/*
 * Formats money as US dollars, and fractions as percentages with up to three decimals and trailing
 * zeros trimmed.
 */
package com.example.restaurantpos.ui

import java.text.NumberFormat
import java.util.Locale

val UsCurrency: NumberFormat = SafeCurrencyFormat(
    NumberFormat.getCurrencyInstance(Locale.US),
)

fun formatUsd(amount: Double): String = UsCurrency.format(amount)

/**
 * For example, 0.125 gives 12.500, which trims to 12.5%, while zero trims to 0 and gives
 * 0%.
 */
fun formatPercent(fraction: Double): String =
    String.format(Locale.US, "%.3f", fraction * 100.0)
        .trimEnd('0')
        .trimEnd('.')
        .ifEmpty { "0" } + "%"
