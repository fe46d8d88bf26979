/*
 * Adapts a per-item key function to an index lookup, so the index must be within items.
 */
package com.example.restaurantpos.ui

// Maps a list index to the key of the item at that index.
internal class OrderHistoryItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
