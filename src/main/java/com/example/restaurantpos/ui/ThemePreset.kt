/*
 * Holds a named pair of light and dark Material color schemes.
 */
package com.example.restaurantpos.ui

import androidx.compose.material3.ColorScheme

data class ThemePreset(
    val id: String,
    val name: String,
    val light: ColorScheme,
    val dark: ColorScheme,
)
