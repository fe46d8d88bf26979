/*
 * Two chart styles, each with a display label, visible only within this file.
 */
package com.example.restaurantpos.ui

private enum class RevenueChartMode(val label: String) { LINE("Line Chart"), BAR("Bar Chart") }
