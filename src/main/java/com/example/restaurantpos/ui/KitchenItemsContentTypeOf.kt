/*
 * Reads the item afresh on each call; an index beyond items throws from the list lookup.
 */
package com.example.restaurantpos.ui

/**
 * Maps a lazy-list index of the chip list to the content type of the item at that index.
 */
class KitchenItemsContentTypeOf<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any = contentType(items[i])
}
