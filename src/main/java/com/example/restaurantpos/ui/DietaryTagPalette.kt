package com.example.restaurantpos.ui

import androidx.compose.ui.graphics.Color

/** Container, content and border colors of a dietary tag. */
data class DietaryTagPalette(
    val container: Color,
    val content: Color,
    val border: Color,
)
