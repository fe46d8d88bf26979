/*
 * Singleton of constant ARGB colors; the hairlines use alpha 0x1F, so they stay translucent.
 */
package com.example.restaurantpos.ui

import androidx.compose.ui.graphics.Color

// Fixed accent and hairline colors.
object PosColors {
    val primaryDeep = Color(0xFFB92E14)
    val hairlineDark = Color(0x1FFFFFFF)
    val hairlineLight = Color(0x1F2A1D12)
}
