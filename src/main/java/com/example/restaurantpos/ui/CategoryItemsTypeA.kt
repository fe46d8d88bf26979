/*
 * Wraps a per-row content-type function as an index-based lookup over the row list.
 */
package com.example.restaurantpos.ui

private class CategoryItemsTypeA(
    private val contentType: (CategoryRow) -> Any,
    private val items: List<CategoryRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
