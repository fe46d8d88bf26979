/*
 * Looks up the item on each call, so an index past the list's end throws.
 */
package com.example.restaurantpos.ui

/**
 * Maps a lazy-list index of the chip list to the key of the item at that index.
 */
class KitchenItemsKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any = key(items[i])
}
