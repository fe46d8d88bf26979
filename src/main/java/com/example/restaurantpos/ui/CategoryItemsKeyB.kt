/*
 * Turns a key function on rows into one on list indices into items.
 */
package com.example.restaurantpos.ui

private class CategoryItemsKeyB(
    private val key: (CategoryRow) -> Any,
    private val items: List<CategoryRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
