/*
 * Graphics-layer block for a category row: while dragging, the row follows the shared vertical
 * offset and grows 3%. Otherwise it sits unshifted at normal size. isDragging is fixed per
 * instance.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

class DragGraphicsLayerBlock(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (isDragging) dragOffsetY.value else 0f
        val scale = if (isDragging) 1.03f else 1f
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
    }
}
