/*
 * Holds fixed corner radii in dp beside composable shape getters; the shapes are read from
 * LocalPosDesign, so they can differ from these dp values.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object PosRadius {
    val card = 18.dp
    val button = 14.dp
    /**
     * This exceeds any chip's half-height, so used as a corner radius it gives fully round ends.
     */
    val chip = 999.dp
    val tile = 12.dp

    /**
     * These getters read a CompositionLocal, so they only work inside composable code.
     */
    val cardShape: RoundedCornerShape
        @Composable get() = LocalPosDesign.current.cardShape
    val buttonShape: RoundedCornerShape
        @Composable get() = LocalPosDesign.current.buttonShape
    val chipShape: RoundedCornerShape
        @Composable get() = LocalPosDesign.current.chipShape
    val tileShape: RoundedCornerShape
        @Composable get() = LocalPosDesign.current.tileShape
}
