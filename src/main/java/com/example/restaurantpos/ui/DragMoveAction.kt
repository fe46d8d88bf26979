/*
 * Per-move drag callback that accumulates vertical movement. Each time the offset passes half a
 * row pitch, it swaps the dragged leaf one slot in the shared order. The leftover offset keeps the
 * row drawn under the finger, and a changed list is published with a tick haptic.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import java.util.Collections

class DragMoveAction(
    private val row: CategoryRow,
    private val pitchPx: Float,
    private val haptic: HapticFeedback,
    private val dragOffsetY: MutableState<Float>,
    private val orderedCats: MutableState<List<String>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming the change stops other pointer handlers from also reacting to this movement.
        change.consume()
        dragOffsetY.value = dragOffsetY.value + offset.y
        val leaf = (row as CategoryLeafRow).leaf
        val list = orderedCats.value.toMutableList()
        // If the leaf is missing from the order, nothing is swapped, though the offset still
        // grows.
        val from = list.indexOf(leaf)
        if (from >= 0) {
            var i = from
            var changedOrder = false
            // Posun položky dolů, dokud tah přesahuje polovinu rozteče řádku.
            while (dragOffsetY.value > pitchPx / 2f && i < list.lastIndex) {
                Collections.swap(list, i, i + 1)
                // Removing one pitch per swap keeps the offset relative to the new slot. For
                // example, pitch 100 and offset 260 swap twice and leave 60.
                dragOffsetY.value = dragOffsetY.value - pitchPx
                i += 1
                changedOrder = true
            }
            // Posun položky nahoru, dokud tah přesahuje polovinu rozteče řádku.
            while (dragOffsetY.value < -pitchPx / 2f && i > 0) {
                Collections.swap(list, i, i - 1)
                dragOffsetY.value = dragOffsetY.value + pitchPx
                i -= 1
                changedOrder = true
            }
            // Writing state only after a swap avoids a new list and a haptic tick on every small
            // move.
            if (changedOrder) {
                orderedCats.value = list
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
    }
}
