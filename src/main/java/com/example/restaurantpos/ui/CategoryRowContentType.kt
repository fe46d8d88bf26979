/*
 * Gives null as the content type for every row in the list.
 */
package com.example.restaurantpos.ui

private class CategoryRowContentType(private val items: List<CategoryRow>) : (Int) -> Any? {
    // All rows share one content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of quietly returning null.
        items[index]
        return null
    }
}
