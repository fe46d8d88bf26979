/*
 * Drag-end callback that saves the current local category order to the view model, but only if a
 * leaf was being dragged, then clears all drag state.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

class DragEndAction(
    private val dragLeafDelegate: MutableState<String?>,
    private val vm: PosViewModel,
    private val orderedCatsDelegate: MutableState<List<String>>,
    private val dragOffsetYDelegate: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        if (dragLeafDelegate.value != null) {
            vm.reorderCategories(orderedCatsDelegate.value)
        }
        dragLeafDelegate.value = null
        dragOffsetYDelegate.value = 0f
    }
}
