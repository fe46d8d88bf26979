/*
 * Each call looks up the item afresh, so an index past the list's end throws.
 */
package com.example.restaurantpos.ui

/**
 * Maps a lazy-list index of the second list to the key of the item at that index.
 */
class KitchenSecondItemsKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any = key(items[i])
}
