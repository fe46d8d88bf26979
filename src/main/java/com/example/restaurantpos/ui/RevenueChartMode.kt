/*
 * Two chart styles, each with a display label.
 */
package com.example.restaurantpos.ui

internal enum class RevenueChartMode(val label: String) { LINE("Line Chart"), BAR("Bar Chart") }
