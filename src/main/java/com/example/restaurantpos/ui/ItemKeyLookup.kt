/*
 * Adapts an item-based key function to index lookup; an out-of-range index throws from the list
 * access.
 */
package com.example.restaurantpos.ui

/**
 * Returns the key of the item at [index].
 */
internal class ItemKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
