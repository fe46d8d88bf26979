/*
 * Adapts an item key function to index lookup; out-of-range indices throw.
 */
package com.example.restaurantpos.ui

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
