/*
 * Gives null as the content type for every valid index, and an out-of-range index throws when the
 * list is read.
 */
package com.example.restaurantpos.ui

private class CategoryRowContentTypeInner(private val items: List<CategoryRow>) : (Int) -> Any? {
    // All rows share one content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
