/*
 * Turns a key function that takes an index and a row into an index-only lookup.
 */
package com.example.restaurantpos.ui

private class CategoryRowKey(
    private val key: (Int, CategoryRow) -> Any,
    private val items: List<CategoryRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
