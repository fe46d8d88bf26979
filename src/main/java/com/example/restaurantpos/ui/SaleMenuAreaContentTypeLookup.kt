/*
 * Turns an element-based content-type function into an index lookup over a fixed list.
 */
package com.example.restaurantpos.ui

internal class SaleMenuAreaContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any = contentType(items[index])
}
