/*
 * Numbers dinner courses 1 to 4 and turns a course number into a long name, a short label or an
 * emoji. Any other number falls back to generic text. suggestCourse picks a course by matching
 * English and Chinese keywords in a menu category name.
 */
package com.example.restaurantpos.data

/** Dining course numbers and their display labels. */
object DiningCourses {
    const val COURSE_1 = 1
    const val COURSE_2 = 2
    const val COURSE_3 = 3
    const val COURSE_4 = 4

    val ALL_COURSES = listOf(COURSE_1, COURSE_2, COURSE_3, COURSE_4)

    /**
     * A number outside 1 to 4, for example 7, gives "Course 7".
     */
    fun courseName(course: Int): String {
        return when (course) {
            COURSE_1 -> "Course 1 · Starters"
            COURSE_2 -> "Course 2 · Mains"
            COURSE_3 -> "Course 3 · Desserts"
            COURSE_4 -> "Course 4 · Extras"
            else -> "Course $course"
        }
    }

    /**
     * The fallback gives "C7" for course 7.
     */
    fun courseShortLabel(course: Int): String {
        return when (course) {
            COURSE_1 -> "C1 (Starters)"
            COURSE_2 -> "C2 (Mains)"
            COURSE_3 -> "C3 (Desserts)"
            COURSE_4 -> "C4 (Extras)"
            else -> "C$course"
        }
    }

    fun courseEmoji(course: Int): String {
        return when (course) {
            COURSE_1 -> "🥗"
            COURSE_2 -> "🥩"
            COURSE_3 -> "🍰"
            COURSE_4 -> "☕"
            else -> "🍽️"
        }
    }

    /** Suggests course from menu item category. */
    fun suggestCourse(category: String): Int {
        val cat = category.lowercase().trim()
        // The branches are checked in order, so the first match wins. "Salad Bar" becomes "salad
        // bar", which hits the starter keyword "salad" before "bar" and so returns course 1.
        return when {
            cat.contains("appetizer") || cat.contains("starter") || cat.contains("salad") ||
                cat.contains("soup") || cat.contains("前菜") || cat.contains("冷菜") ||
                cat.contains("开胃") || cat.contains("小吃") -> COURSE_1
            cat.contains("dessert") || cat.contains("sweet") || cat.contains("ice cream") ||
                cat.contains("cake") || cat.contains("甜点") || cat.contains("甜品") -> COURSE_3
            cat.contains("drink") || cat.contains("beverage") || cat.contains("bar") ||
                cat.contains("beer") || cat.contains("wine") || cat.contains("cocktail") ||
                cat.contains("coffee") || (cat.contains("tea") && !cat.contains("steak")) || cat.contains("饮料") ||
                cat.contains("酒水") -> COURSE_4
            // Any category that matches no keyword also lands on course 2, so this branch only
            // lists keywords.
            cat.contains("entree") || cat.contains("main") || cat.contains("steak") ||
                cat.contains("pasta") || cat.contains("pizza") || cat.contains("burger") ||
                cat.contains("seafood") || cat.contains("fish") || cat.contains("主菜") ||
                cat.contains("热菜") || cat.contains("主食") -> COURSE_2
            else -> COURSE_2 // Default: main course
        }
    }
}
