/*
 * Drag-start callback for a category row. It marks the row's leaf as the dragged item, zeroes the
 * offset so movement counts from the row's own slot, and plays a long-press haptic.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class DragLongPressHandler(
    private val row: CategoryRow,
    private val haptic: HapticFeedback,
    private val dragLeaf: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The cast throws unless the row is a CategoryLeafRow, so this handler belongs only on
        // leaf rows.
        dragLeaf.value = (row as CategoryLeafRow).leaf
        dragOffsetY.value = 0f
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
