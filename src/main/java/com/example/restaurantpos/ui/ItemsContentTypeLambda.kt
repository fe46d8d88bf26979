/*
 * Turns an index into the content type of its item, which may be null.
 */
package com.example.restaurantpos.ui

private class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
