/*
 * Adapts a per-item content type function to an index lookup. Each index must lie within the
 * bounds of items.
 */
package com.example.restaurantpos.ui

/** ContentType lambda: maps an index to the content type of the item at that index. */
internal class TablePickerContentTypeLambda(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
