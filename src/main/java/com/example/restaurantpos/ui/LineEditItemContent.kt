/*
 * Draws one course chip for each entry of items in a lazy list. A chip counts as selected when the
 * course read from selectedCourse equals its own course. That choice sets the chip's colours and
 * border, and LineEditCourseChipLabel draws its text. Tapping a chip runs LineEditCourseSelect
 * with that chip's course and the same shared state.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class LineEditItemContent(
    private val items: List<Int>,
    private val selectedCourse: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val course = items[index]
        val selected = lineEditCourse(selectedCourse) == course
        val chipShape = PosRadius.chipShape
        val containerColor: Color
        val contentColor: Color
        val border: BorderStroke?
        if (selected) {
            containerColor = MaterialTheme.colorScheme.primary
            contentColor = MaterialTheme.colorScheme.onPrimary
            border = null
        } else {
            containerColor = MaterialTheme.colorScheme.surfaceVariant
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            border = BorderStroke(1.dp, posHairlineColor())
        }
        // The handler is remembered per course, so recompositions keep the same instance for a
        // chip whose course has not changed.
        Surface(
            modifier = Modifier.clickable(onClick = remember(course) { LineEditCourseSelect(course, selectedCourse) }),
            shape = chipShape,
            color = containerColor,
            contentColor = contentColor,
            border = border,
        ) {
            LineEditCourseChipLabel(course, selected)()
        }
    }
}
