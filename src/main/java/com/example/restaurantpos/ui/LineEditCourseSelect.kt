/*
 * Click handler that hands its fixed course and the shared state to setLineEditCourse.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

internal class LineEditCourseSelect(
    private val course: Int,
    private val courseDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        setLineEditCourse(courseDelegate, course)
    }
}

internal fun setLineEditCourse(courseDelegate: MutableState<Int>, course: Int) { courseDelegate.value = course }

internal fun lineEditCourse(courseDelegate: MutableState<Int>): Int = courseDelegate.value
