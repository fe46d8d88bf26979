/*
 * Wraps another file comparator and falls back to reverse name order only when that comparator
 * reports a tie.
 */
package com.example.restaurantpos.net

import java.io.File

/** When last-modified is equal, break ties by name descending. */
private class FileNameDescendingTieBreaker(
    private val previous: Comparator<File>
) : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val primary = previous.compare(o1, o2)
        // With equal times, "b.zip" sorts before "a.zip".
        return if (primary != 0) primary else compareValues(o2.name, o1.name)
    }
}
