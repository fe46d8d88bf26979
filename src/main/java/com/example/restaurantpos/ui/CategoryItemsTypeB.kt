/*
 * Turns a content-type function on rows into one that takes list indices into items.
 */
package com.example.restaurantpos.ui

private class CategoryItemsTypeB(
    private val contentType: (CategoryRow) -> Any,
    private val items: List<CategoryRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
