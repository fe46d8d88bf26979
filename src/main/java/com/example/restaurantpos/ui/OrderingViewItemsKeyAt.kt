/*
 * Turns an index into the key of the item at that index.
 */
package com.example.restaurantpos.ui

class OrderingViewItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
