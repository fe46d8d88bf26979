/*
 * Wraps a key selector and a list so that lazy-list keys can be looked up by index.
 */
package com.example.restaurantpos.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class CategoryItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : ((Int) -> Any) {

    override fun invoke(index: Int): Any {
        // An index outside the list's bounds throws from the list access before key runs.
        return key(items[index])
    }

}
