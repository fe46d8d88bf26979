/*
 * Maps a list index to a content type via contentType(items[index]).
 */
package com.example.restaurantpos.ui

internal class LineEditItemContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
