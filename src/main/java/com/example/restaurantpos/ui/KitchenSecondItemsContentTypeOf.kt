/*
 * The item is fetched on every call; an index outside items throws from the list lookup.
 */
package com.example.restaurantpos.ui

/**
 * Maps a lazy-list index of the second list to the content type of the item at that index.
 */
class KitchenSecondItemsContentTypeOf<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any = contentType(items[i])
}
