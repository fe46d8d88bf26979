/*
 * Text styles for money amounts, from largest to smallest, all using tabular figures.
 */
package com.example.restaurantpos.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object PosTypography {
    /**
     * The tnum OpenType feature gives every digit the same width, so amounts stay aligned in
     * columns and don't shift as values change.
     */
    val moneyDisplay = TextStyle(fontWeight = FontWeight.Bold, fontSize = 36.sp, lineHeight = 44.sp, fontFeatureSettings = "tnum")
    val moneyLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 32.sp, fontFeatureSettings = "tnum")
    val moneyMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 24.sp, fontFeatureSettings = "tnum")
    val moneySmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp, fontFeatureSettings = "tnum")
    /** The label of a status chip. */
    val chipLabel = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 16.sp)
}
