/*
 * Renders a menu item's availability as one glyph inside a row, reading only its available flag
 * and using the theme's medium body style.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.restaurantpos.data.MenuItem

@Composable
internal fun RowScope.AvailabilityIconContent(
    item: MenuItem
) {
    Text(
        text = if (item.available) "🟢" else "⚪",
        style = MaterialTheme.typography.bodyMedium
    )
}
