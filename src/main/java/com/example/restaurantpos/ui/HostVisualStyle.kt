package com.example.restaurantpos.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors and labels describing how a host connection state is shown.
 */
private data class HostVisualStyle(
    val dotColor: Color,
    val containerColor: Color,
    val borderColor: Color,
    val contentColor: Color,
    val chipLabel: String,
    val shortLabel: String,
    val detailSummary: String,
)
