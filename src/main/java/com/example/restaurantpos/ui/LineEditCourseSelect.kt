/*
 * Click handler that hands its fixed course and the shared state to setLineEditCourse.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

internal class LineEditCourseSelect(
    private val course: Int,
    private val selectedCourse: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        setLineEditCourse(selectedCourse, course)
    }
}

internal fun setLineEditCourse(selectedCourse: MutableState<Int>, course: Int) { selectedCourse.value = course }

internal fun lineEditCourse(selectedCourse: MutableState<Int>): Int = selectedCourse.value
