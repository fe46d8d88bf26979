/*
 * Fixed spacing scale in dp, every step a multiple of 4.
 */
package com.example.restaurantpos.ui

import androidx.compose.ui.unit.dp

object PosSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}
