/*
 * Renders a menu item's online publishing state as one glyph inside a row: a globe when published,
 * a lock otherwise.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.restaurantpos.data.MenuItem

@Composable
internal fun RowScope.PublishIconContent(
    item: MenuItem
) {
    Text(
        text = if (item.publishOnline) "🌐" else "🔒",
        style = MaterialTheme.typography.bodyMedium
    )
}
