/*
 * Turns an index into the content type of the item there; out-of-range indexes throw.
 */
package com.example.restaurantpos.ui

class OrderingViewItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
