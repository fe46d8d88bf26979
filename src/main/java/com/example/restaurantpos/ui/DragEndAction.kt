/*
 * Drag-end callback that saves the current local category order to the view model, but only if a
 * leaf was being dragged, then clears all drag state.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

class DragEndAction(
    private val dragLeaf: MutableState<String?>,
    private val vm: PosViewModel,
    private val orderedCats: MutableState<List<String>>,
    private val dragOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        if (dragLeaf.value != null) {
            vm.reorderCategories(orderedCats.value)
        }
        dragLeaf.value = null
        dragOffsetY.value = 0f
    }
}
