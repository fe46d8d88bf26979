/*
 * Maps an index to its item's content type, which may be null.
 */
package com.example.restaurantpos.ui

internal class ItemContentTypeLookup(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
