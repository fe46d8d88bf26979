/*
 * Drag-cancel callback that clears the dragged leaf and offset without sending the order to the
 * view model.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

class DragCancelAction(
    private val dragLeaf: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        dragLeaf.value = null
        dragOffsetY.value = 0f
    }
}
