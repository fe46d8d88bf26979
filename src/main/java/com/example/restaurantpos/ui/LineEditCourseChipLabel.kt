/*
 * Draws a course chip's text, which is the course emoji followed by its translated short label, in
 * bold when the chip is selected.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.DiningCourses

internal class LineEditCourseChipLabel(
    private val course: Int,
    private val isSelected: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Both parts come from DiningCourses for the same course number, but only the short label
        // goes through tr; the emoji is used as it is.
        Text(
            text = "${DiningCourses.courseEmoji(course)} ${tr(DiningCourses.courseShortLabel(course))}",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
