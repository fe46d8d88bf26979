/*
 * Wires one category row's long-press drag. DragLongPressHandler starts it, DragMoveAction
 * reorders while moving, and DragEndAction or DragCancelAction finishes it. All four share the
 * same state holders for the dragged leaf, offset and order, so each sees the others' writes. Only
 * the end path saves the order to the view model, and pitchPx should equal the row spacing because
 * swaps trigger at half of it.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope

class DragGestureHandler(
    private val row: CategoryRow,
    private val haptic: HapticFeedback,
    private val dragLeaf: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
    private val vm: PosViewModel,
    private val orderedCats: MutableState<List<String>>,
    private val pitchPx: Float,
) {
    suspend fun detect(scope: PointerInputScope) {
        // Keeps suspending and handling repeated gestures until the pointer-input coroutine is
        // cancelled. A drag starts only after a long press.
        scope.detectDragGesturesAfterLongPress(
            onDragStart = DragLongPressHandler(
                row = row,
                haptic = haptic,
                dragLeaf = dragLeaf,
                dragOffsetY = dragOffsetY,
            ),
            onDragEnd = DragEndAction(
                dragLeaf = dragLeaf,
                vm = vm,
                orderedCats = orderedCats,
                dragOffsetY = dragOffsetY,
            ),
            onDragCancel = DragCancelAction(
                dragLeaf = dragLeaf,
                dragOffsetY = dragOffsetY,
            ),
            onDrag = DragMoveAction(
                row = row,
                pitchPx = pitchPx,
                haptic = haptic,
                dragOffsetY = dragOffsetY,
                orderedCats = orderedCats,
            ),
        )
    }
}
