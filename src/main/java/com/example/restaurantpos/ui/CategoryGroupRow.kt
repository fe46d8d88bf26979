/*
 * Header row for a group; its key is the name prefixed with "g:".
 */
package com.example.restaurantpos.ui

/** A group header row. */
data class CategoryGroupRow(val group: CategoryGroup) : CategoryRow {
    override val key: String get() = "g:${group.name}"
}
