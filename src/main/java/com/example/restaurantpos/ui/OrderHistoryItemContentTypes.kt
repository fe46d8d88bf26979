/*
 * Adapts a per-item content-type function to an index lookup; a null result is passed back
 * unchanged.
 */
package com.example.restaurantpos.ui

// Maps a list index to the content type of the item at that index.
internal class OrderHistoryItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
