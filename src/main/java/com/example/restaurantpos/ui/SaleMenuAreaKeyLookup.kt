/*
 * Maps an index to the result of key on the element at that index.
 */
package com.example.restaurantpos.ui

internal class SaleMenuAreaKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
