/*
 * Draws one row of a lazy category list as a 48dp tile, tinted and bordered when its name matches
 * the active category. Leaf rows also get a drag gesture that shares the dragged leaf name and
 * vertical offset through state, along with the view model, ordered categories and pitch in
 * pixels. Clicks on any row pass it to categoryClick with the active-category state.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.text.font.FontWeight

internal class CategoryRowItem(
    private val items: List<CategoryRow>,
    private val haptic: HapticFeedback,
    private val vm: PosViewModel,
    private val orderedCats: MutableState<List<String>>,
    private val pitchPx: Float,
    private val activeCat: MutableState<String>,
    private val dragLeaf: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
    private val catCounts: Map<String, Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Group rows compare by group name and leaf rows by leaf string; any other row type fails
        // the cast.
        val selected = activeCat.value == if (row is CategoryGroupRow) row.group.name else (row as CategoryLeafRow).leaf
        // Only the leaf row currently being dragged is lifted above the others.
        val isDragged = dragLeaf.value != null && row is CategoryLeafRow && row.leaf == dragLeaf.value
        // The tint depends on list position, so moving a row changes its colour.
        val catColor = categoryColorAt(index)
        // The graphics-layer block is remembered per drag flag, so it is rebuilt only when this
        // row starts or stops being dragged, and zIndex 1 draws the dragged row above the others.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .graphicsLayer(remember(isDragged) { graphicsLayerBlock(isDragged, dragOffsetY) })
                .zIndex(if (isDragged) 1f else 0f)
                .then(
                    if (row is CategoryLeafRow) {
                        // Keying on the row key restarts the gesture handler when a different leaf
                        // fills this slot.
                        Modifier.pointerInput(row.key) { leafDragGesture(row, haptic, dragLeaf, dragOffsetY, vm, orderedCats, pitchPx) }
                    } else {
                        Modifier
                    }
                )
                .clickable { categoryClick(row, activeCat) },
            shape = PosRadius.tileShape,
            color = if (selected) catColor.copy(alpha = 0.22f) else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.25.dp, if (selected) catColor else posHairlineColor())
        ) {
            surfaceContent(catColor, row, selected, catCounts)
        }
    }
}

private fun categoryClick(row: CategoryRow, activeCat: MutableState<String>) = ActiveCategorySelect(row, activeCat)()

private fun graphicsLayerBlock(isDragged: Boolean, dragOffsetY: MutableState<Float>) = DragGraphicsLayerBlock(isDragged, dragOffsetY)

private suspend fun PointerInputScope.leafDragGesture(
    row: CategoryRow, haptic: HapticFeedback, dragLeaf: MutableState<String?>, dragOffsetY: MutableState<Float>,
    vm: PosViewModel, orderedCats: MutableState<List<String>>, pitchPx: Float
) = DragGestureHandler(row, haptic, dragLeaf, dragOffsetY, vm, orderedCats, pitchPx).detect(this)

/** Accent of the category at [index], cycling through the theme's accent colours. */
@Composable
internal fun categoryColorAt(index: Int): Color = MaterialTheme.colorScheme.run { listOf(primary, secondary, tertiary, error) }[index % 4]

@Composable
private fun surfaceContent(catColor: Color, row: CategoryRow, selected: Boolean, catCounts: Map<String, Int>) {
    val name = if (row is CategoryGroupRow) row.group.name else (row as CategoryLeafRow).leaf
    Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(catColor, CircleShape))
        Text(name, Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        Text("${catCounts[name] ?: 0}", style = MaterialTheme.typography.labelSmall)
    }
}
