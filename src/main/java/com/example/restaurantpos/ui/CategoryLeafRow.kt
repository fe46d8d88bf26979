/*
 * Leaf row keyed by the leaf name alone, ignoring its group.
 */
package com.example.restaurantpos.ui

/** A leaf tab row belonging to a given group. */
data class CategoryLeafRow(
    val groupName: String,
    val leaf: String,
    val hasHeader: Boolean,
) : CategoryRow {
    override val key: String get() = "l:$leaf"
}
