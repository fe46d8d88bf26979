/*
 * Turns a key function that takes an index and a row into a lookup by index alone.
 */
package com.example.restaurantpos.ui

private class CategoryRowKeyInner(
    private val key: (Int, CategoryRow) -> Any,
    private val items: List<CategoryRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
