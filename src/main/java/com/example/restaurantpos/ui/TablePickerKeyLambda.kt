/*
 * Adapts a per-item key function to an index lookup over items, for list keys.
 */
package com.example.restaurantpos.ui

/** Key lambda if a function passed a key (items(list, key)). */
internal class TablePickerKeyLambda(
        private val key: (Any) -> Any,
        private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
