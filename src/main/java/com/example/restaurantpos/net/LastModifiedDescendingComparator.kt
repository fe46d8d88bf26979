/*
 * Sorts files newest first by comparing the second file's timestamp against the first's.
 */
package com.example.restaurantpos.net

import java.io.File

/** Newest [File.lastModified] first. */
private class LastModifiedDescendingComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        compareValues(o2.lastModified(), o1.lastModified())
}
