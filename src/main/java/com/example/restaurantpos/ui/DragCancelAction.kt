/*
 * Drag-cancel callback that clears the dragged leaf and offset without sending the order to the
 * view model.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

class DragCancelAction(
    private val dragLeafDelegate: MutableState<String?>,
    private val dragOffsetYDelegate: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        dragLeafDelegate.value = null
        dragOffsetYDelegate.value = 0f
    }
}
