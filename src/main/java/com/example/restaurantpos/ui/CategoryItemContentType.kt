/*
 * Wraps a content-type selector and a list so that content types can be looked up by index.
 */
package com.example.restaurantpos.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class CategoryItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : ((Int) -> Any?) {

    override fun invoke(index: Int): Any? {
        // The selector's result is returned unchanged, including null.
        return contentType(items[index])
    }

}
