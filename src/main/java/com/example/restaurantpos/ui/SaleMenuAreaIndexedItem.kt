/*
 * Draws one category tile, looked up by index from a fixed list of names. The tile is selected
 * when its name equals the shared activeCat state, and tapping it writes that name back into the
 * same state. Every tile built from one instance shares that state, so one tap moves the highlight
 * for all of them. Colours come from the theme, categoryColorAt and posHairlineColor.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class SaleMenuAreaIndexedItem(
    private val items: List<String>,
    private val activeCat: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an index past the end throws IndexOutOfBoundsException.
        val category = items[index]
        val selected = category == activeCat.value
        // The accent depends on the position, not the name, so reordering items changes a
        // category's colour.
        val accent = categoryColorAt(index)
        val tileShape = PosRadius.tileShape
        // A selected tile is tinted with the accent at 22% alpha and gets the full accent as its
        // border. Other tiles use surfaceVariant with the hairline border.
        val containerColor = if (selected) accent.copy(alpha = 0.22f) else MaterialTheme.colorScheme.surfaceVariant
        val contentColor = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
        val borderColor = if (selected) accent else posHairlineColor()
        // The lambda is remembered per state and category, so the click handler keeps its identity
        // across recompositions. Selection compares strings, so duplicate names highlight
        // together.
        val onSelect = remember(activeCat, category) { { activeCat.value = category } }

        Surface(
            modifier = Modifier.height(44.dp).clickable(onClick = onSelect),
            shape = tileShape,
            color = containerColor,
            contentColor = contentColor,
            border = BorderStroke(1.25.dp, borderColor)
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(category, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 10.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
